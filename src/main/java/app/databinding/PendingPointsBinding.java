/*
 * Concrete binding for the pending points widget. A static table maps six view ids to slots 1 to
 * 6, so mapBindings fills seven slots with the root ConstraintLayout in slot 0. The constructor
 * passes these slots to CircleProgressBarWidgetBinding in the order that class expects. No
 * variable is bound here: executeBindings only clears the dirty bits and changes no view.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.dalratro.dalratro.R;
import com.dalratro.dalratro.profile.widget.CircleProgressBar;

public class PendingPointsBinding extends CircleProgressBarWidgetBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        // These slot numbers decide which indexes the private constructor reads. For example, the
        // button id goes to slot 4, which is cast to LinearLayout.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.circle_progress, 1);
        sViewsWithIds.put(R.id.points, 2);
        sViewsWithIds.put(R.id.total_points, 3);
        sViewsWithIds.put(R.id.button, 4);
        sViewsWithIds.put(R.id.button_deactivated_image, 5);
        sViewsWithIds.put(R.id.pending_points, 6);
    }

    @NonNull
    private final ConstraintLayout rootLayout;

    // Bit set of the bindings still waiting to run
    private long mDirtyFlags = -1L;

    public PendingPointsBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root,
                ViewDataBinding.mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }

    /**
     * Sets the single bit 1. Since executeBindings reads no bits, this only makes
     * hasPendingBindings return true until the next pass.
     */
    public void markDirty() {
        synchronized(this) {
            mDirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override
    public void invalidateAll() {
        markDirty();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable objects are bound, so no field change needs a rebind.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0L;
        }
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0L;
        }
    }

    private PendingPointsBinding(@Nullable DataBindingComponent bindingComponent,
                                 View root, Object[]bindings) {
        super(bindingComponent, root, 0
                , (LinearLayout) bindings[4]
                , (ImageView) bindings[5]
                , (CircleProgressBar) bindings[1]
                , (TextView) bindings[6]
                , (TextView) bindings[2]
                , (TextView) bindings[3]
        );
        // mapBindings found the root by its tag. Clearing the tag and then calling setRootTag lets
        // the library find this binding from the root view.
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        markDirty();
    }
}
