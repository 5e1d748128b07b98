/*
 * Binding class for a layout with no variables and no views needed by id: mapBindings fills only
 * slot 0 with the root, and the flag methods just track whether the one pending rebind has run.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of epoxy_layout_profile_referral_invite_item: the referral invite row of the profile
 * list. Its layout declares no variables; 0x1 is the full-rebind bit.
 */
public class EpoxyLayoutProfileReferralInviteItemBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Null because no view is needed by id, so only the root is mapped.
     */
    private static final SparseIntArray sViewsWithIds = null;

    // Bit set of the bindings still waiting to run
    private long mDirtyFlags = -1L;

    public EpoxyLayoutProfileReferralInviteItemBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root,
                ViewDataBinding.mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }

    private EpoxyLayoutProfileReferralInviteItemBinding(@Nullable DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // 0x1 replaces the -1 start value, so hasPendingBindings answers true until the first
            // pass.
            mDirtyFlags = 0x1L;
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
        // No variable id is accepted; false tells the caller the id is unknown here.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // mDirtyFlags is a long, whose writes Java does not guarantee atomic without a lock, so
        // the read and reset here share the lock invalidateAll uses.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
    }
}
