/*
 * Concrete binding for a layout whose root is a single text view. mapBindings fills one slot, the
 * root, which becomes the label. setText stores the string in the text field from TextBaseBinding,
 * sets bit 1 and requests a rebind. executeBindings writes the string to the label when bit 1 or
 * the full-refresh bit 2 is pending.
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

public class TextLabelBinding extends TextBaseBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;

    @NonNull
    private final TextView label;

    // Bit set of the bindings still waiting to run
    private long mDirtyFlags = -1L;

    public TextLabelBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root,
                ViewDataBinding.mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }

    /**
     * Bit 2 forces the text to be written even if setText was never called. The label then shows
     * the current text value, which may be null.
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
        // Variable id 18 is the only one accepted and is routed to setText; any other id returns
        // false.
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

    public void setText(@Nullable String Text) {
        this.text = Text;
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
            // Flags are read and zeroed together under the lock, so a concurrent setText is not
            // lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        String Text = this.text;

        if ((dirtyFlags & 0x3L) != 0) {
            TextViewBindingAdapter.setText(this.label, Text);
        }
    }

    private TextLabelBinding(@Nullable DataBindingComponent bindingComponent, View root, Object[]bindings) {
        super(bindingComponent, root, 0);
        // With one mapped slot, slot 0 is the root itself, so the label and the root are the same
        // view.
        this.label = (TextView) bindings[0];
        this.label.setTag(null);
        setRootTag(root);
        markDirty();
    }
}
