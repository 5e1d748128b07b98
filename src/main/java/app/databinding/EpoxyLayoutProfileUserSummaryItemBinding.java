/*
 * Holds three nullable strings and pushes each into its own TextView. Each setter stores its
 * value, ORs in its dirty bit, announces the change with its BR id and asks for a rebind;
 * executeBindings then zeroes the flags under the lock and rewrites only the views whose bit or
 * the full-rebind bit is set.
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
 * Binding of epoxy_layout_profile_user_summary_item: user summary row: the initial in a circle, the name and the e-mail.
 * Dirty bits: one per variable in declaration order, then 0x8 for a full rebind.
 */
public class EpoxyLayoutProfileUserSummaryItemBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Null: the three text views are found through the binding tags mapBindings reads, not by id.
     */
    private static final SparseIntArray sViewsWithIds = null;

    @NonNull
    public final TextView initialView;
    @NonNull
    public final TextView userNameView;
    @NonNull
    public final TextView emailView;
    @Nullable
    private String initial;
    @Nullable
    private String userName;
    @Nullable
    private String email;

    // Bit set of the bindings still waiting to run
    private long mDirtyFlags = -1L;

    /**
     * Four slots: the root and the three text views.
     */
    public EpoxyLayoutProfileUserSummaryItemBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root,
                ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private EpoxyLayoutProfileUserSummaryItemBinding(@Nullable DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        ((View) bindings[0]).setTag(null);
        this.initialView = (TextView) bindings[1];
        // Clearing the tag mapBindings used to locate the view leaves it with no binding data
        // attached.
        this.initialView.setTag(null);
        this.userNameView = (TextView) bindings[2];
        this.userNameView.setTag(null);
        this.emailView = (TextView) bindings[3];
        this.emailView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Every mask in executeBindings includes 0x8, so this rewrites all three views on the
            // next pass.
            mDirtyFlags = 0x8L;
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
        // 5, 20 and 4 are the BR ids of initial, userName and email; any other id returns false,
        // and a non-String value makes the cast throw.
        if (5 == variableId) {
            setInitial((String) variable);
            return true;
        }
        else if (20 == variableId) {
            setUserName((String) variable);
            return true;
        }
        else if (4 == variableId) {
            setEmail((String) variable);
            return true;
        }
        return false;
    }

    public void setInitial(@Nullable String initial) {
        this.initial = initial;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // notifyPropertyChanged tells observers of this binding first; requestRebind then
        // schedules the pass that writes the view.
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    public void setUserName(@Nullable String userName) {
        this.userName = userName;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(20);
        super.requestRebind();
    }

    public void setEmail(@Nullable String email) {
        this.email = email;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        // 0x9 is the initial bit 0x1 plus 0x8. Example: after only setEmail the flags are 0x4, so
        // this mask and 0xa miss and only the e-mail view is rewritten.
        if ((dirtyFlags & 0x9L) != 0) {
            TextViewBindingAdapter.setText(this.initialView, initial);
        }
        // 0xa is the userName bit 0x2 plus 0x8.
        if ((dirtyFlags & 0xaL) != 0) {
            TextViewBindingAdapter.setText(this.userNameView, userName);
        }
        // 0xc is the email bit 0x4 plus 0x8.
        if ((dirtyFlags & 0xcL) != 0) {
            TextViewBindingAdapter.setText(this.emailView, email);
        }
    }
}
