/*
 * Binding class for a layout without variables: mapBindings gathers the root and the views
 * carrying the recyclerView and pendingPointsView ids, the constructor keeps them typed, and the
 * flag methods only mark whether a rebind is pending.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.airbnb.epoxy.EpoxyRecyclerView;
import com.dalratro.dalratro.R;
import com.dalratro.dalratro.profile.view.PendingPointsView;

/**
 * Binding of activity_referrals_points, the points screen: its Epoxy list and the pending-points panel.
 * The layout declares no variables; views are found by id.
 */
public class ActivityReferralsPointsBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.recyclerView, 1);
        // Slots 1 and 2 after the root in slot 0; that is why 3 is the count handed to
        // mapBindings.
        sViewsWithIds.put(R.id.pendingPointsView, 2);
    }

    @NonNull
    public final EpoxyRecyclerView recyclerView;

    @NonNull
    public final PendingPointsView pendingPointsView;

    // Bit set of the bindings still waiting to run
    private long mDirtyFlags = -1L;

    public ActivityReferralsPointsBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root,
                ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private ActivityReferralsPointsBinding(@Nullable DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        ((View) bindings[0]).setTag(null);
        this.recyclerView = (EpoxyRecyclerView) bindings[1];
        // The view under this id has to be a PendingPointsView, or the cast throws
        // ClassCastException while the binding is built.
        this.pendingPointsView = (PendingPointsView) bindings[2];
        setRootTag(root);
        // The -1 start value becomes the full-rebind bit and a first pass is scheduled.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Stays true from construction until the first executeBindings.
            return mDirtyFlags != 0L;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable is ever registered, so no field change needs handling.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Nothing is bound; a pass only clears the flags.
        synchronized(this) {
            mDirtyFlags = 0L;
        }
    }
}
