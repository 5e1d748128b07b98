/*
 * Concrete binding whose root view is one text view showing a title. setText, called directly or
 * through setVariable with id 18, keeps the string in the title field from TitleBaseBinding, sets
 * bit 1 and requests a rebind. executeBindings then copies and clears the flags under the lock. It
 * writes the title to the label when bit 1 or bit 2 is set.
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

public class TitleLabelBinding extends TitleBaseBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;

    @NonNull
    private final TextView label;

    // Bit set of the bindings still waiting to run
    private long mDirtyFlags = -1L;

    public TitleLabelBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root,
                ViewDataBinding.mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }

    /**
     * Bit 2 is the full-refresh bit. The constructor calls this, so the first pass writes the
     * title even while it is still null.
     */
    public void markDirty() {
        synchronized(this) {
            mDirtyFlags = 2L;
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
        if (18 == variableId) {
            setText((String) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0L;
        }
    }

    /**
     * The stored value becomes the label's text on the next executeBindings pass, not immediately.
     */
    public void setText(@Nullable String Text) {
        this.title = Text;
        synchronized(this) {
            mDirtyFlags |= 1L;
        }
        notifyPropertyChanged(18);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        String Text = this.title;

        // Mask 0x3 covers both bits. For example, after only setText the flags are 1 and the text
        // is written.
        if ((dirtyFlags & 0x3L) != 0) {
            TextViewBindingAdapter.setText(this.label, Text);
        }
    }

    private TitleLabelBinding(@Nullable DataBindingComponent bindingComponent, View root, Object[]bindings) {
        super(bindingComponent, root, 0);
        // With one mapped slot, slot 0 is the root view itself, used as the label.
        this.label = (TextView) bindings[0];
        this.label.setTag(null);
        setRootTag(root);
        markDirty();
    }
}
