/*
 * Binds a nullable title to a TextView and a nullable click listener to a row view. Each setter
 * stores its value, ORs in its own bit (title 0x1, onClick 0x2) and requests a rebind.
 * executeBindings takes and clears the bits and updates only the views whose bit, or the
 * full-rebind bit 0x4, is set. The constructor ends with invalidateAll, so the first pass sets
 * both the text and the click state.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

/**
 * Binding of epoxy_layout_referrals_invite_item: the "invite friends" row: a label; a tap opens the share sheet.
 * Dirty bits: one per variable in declaration order, then 0x4 for a full rebind.
 */
public class EpoxyLayoutReferralsInviteItemBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;

    @NonNull
    public final TextView titleView;
    @NonNull
    public final View row;
    @Nullable
    private String title;
    @Nullable
    private OnClickListener onClick;

    // Bit set of the bindings still waiting to run
    private long mDirtyFlags = -1L;

    public EpoxyLayoutReferralsInviteItemBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Three views are mapped: the root at index 0, the title at 1 and the row at 2.
        this(bindingComponent, root,
                ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private EpoxyLayoutReferralsInviteItemBinding(@Nullable DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        ((View) bindings[0]).setTag(null);
        this.titleView = (TextView) bindings[1];
        this.titleView.setTag(null);
        this.row = (View) bindings[2];
        this.row.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0L;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable objects are bound.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Two ids are accepted; any other returns false so the caller knows the variable is
        // absent.
        if (18 == variableId) {
            setTitle((String) variable);
            return true;
        }
        else if (11 == variableId) {
            setOnClick((OnClickListener) variable);
            return true;
        }
        return false;
    }

    public void setTitle(@Nullable String title) {
        this.title = title;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(18);
        super.requestRebind();
    }

    public void setOnClick(@Nullable OnClickListener onClick) {
        this.onClick = onClick;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(11);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        // Mask 0x5 is the title bit plus the full-rebind bit. Example: setOnClick alone leaves
        // 0x2, which misses this mask, so the text is skipped.
        if ((dirtyFlags & 0x5L) != 0) {
            TextViewBindingAdapter.setText(this.titleView, title);
        }
        if ((dirtyFlags & 0x6L) != 0) {
            this.row.setOnClickListener(onClick);
            // setOnClickListener with null does not make the row unclickable again, so
            // clickability is set from whether a listener is present, each time.
            this.row.setClickable(onClick != null);
        }
    }
}
