/*
 * Binds one nullable String to one TextView. setMessage stores the value, sets bit 0x1 in
 * mDirtyFlags and requests a rebind. executeBindings later takes and clears those bits and writes
 * the text. Both sides touch mDirtyFlags under the instance lock. The constructor ends with
 * invalidateAll, so the first pass writes the text even if no setter is called.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

/**
 * Binding of epoxy_layout_redeem_message_item: a paragraph of the redeem screen.
 * Dirty bits: one per variable in declaration order, then 0x2 for a full rebind.
 */
public class EpoxyLayoutRedeemMessageItemBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;

    @NonNull
    public final TextView messageView;
    @Nullable
    private String message;

    // Bit set of the bindings still waiting to run
    private long mDirtyFlags = -1L;

    /**
     * mapBindings is asked for two views: index 0 is the root and index 1 is the TextView.
     */
    public EpoxyLayoutRedeemMessageItemBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root,
                ViewDataBinding.mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    private EpoxyLayoutRedeemMessageItemBinding(@Nullable DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        ((View) bindings[0]).setTag(null);
        this.messageView = (TextView) bindings[1];
        this.messageView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Overwrites the -1 start value with just the full-rebind bit, which the 0x3 mask in
            // executeBindings still matches.
            mDirtyFlags = 0x2L;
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
        // Returning false for any other id tells the caller this layout has no such variable.
        if (10 == variableId) {
            setMessage((String) variable);
            return true;
        }
        return false;
    }

    public void setMessage(@Nullable String message) {
        this.message = message;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(10);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            // Snapshot and clear in one locked step, so a setter that runs after this keeps its
            // bit for the next pass. Example: after setMessage the flags are 0x1; 0x1 & 0x3 is
            // non-zero, so the text is written.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        if ((dirtyFlags & 0x3L) != 0) {
            TextViewBindingAdapter.setText(this.messageView, message);
        }
    }
}
