/*
 * Concrete binding for the two-button layout. mapBindings fills three slots: the root
 * ConstraintLayout in slot 0 and the two text views in slots 1 and 2. Each setter stores a
 * listener, sets its dirty bit and requests a rebind. executeBindings later takes those bits and
 * attaches only the listeners that are marked.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class ButtonsBinding extends ButtonsBaseBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;

    @NonNull
    private final ConstraintLayout rootLayout;

    // Bit set of the bindings still waiting to run
    private long mDirtyFlags = -1L;

    public ButtonsBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Three is the slot count: the root plus the two buttons. No included layouts or id-only
        // views are mapped.
        this(bindingComponent, root,
                ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    /**
     * Replaces all pending bits with 4, the full-refresh bit. Both masks in executeBindings (0x5
     * and 0x6) contain it, so both listeners are reapplied. Bits 1 and 2 belong to the first and
     * second listener setters.
     */
    public void markDirty() {
        synchronized(this) {
            mDirtyFlags = 4L;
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

    /**
     * Routes variable id 9 to the first listener and id 14 to the second; any other id returns
     * false. A value of another type fails the cast with ClassCastException.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (9 == variableId) {
            setFirstClickListener((OnClickListener) variable);
        }
        else if (14 == variableId) {
            setSecondClickListener((OnClickListener) variable);
        }
        else {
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
     * The field is written before the bit is set, so the pass that sees bit 1 reads the new
     * listener.
     */
    public void setFirstClickListener(@Nullable OnClickListener FirstClickListener) {
        this.firstClickListener = FirstClickListener;
        synchronized(this) {
            mDirtyFlags |= 1L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }
    public void setSecondClickListener(@Nullable OnClickListener SecondClickListener) {
        this.secondClickListener = SecondClickListener;
        synchronized(this) {
            mDirtyFlags |= 2L;
        }
        notifyPropertyChanged(14);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            // Copying and zeroing the flags in one locked step means a setter that runs after this
            // point sets its bit again and triggers another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        OnClickListener FirstClickListener = this.firstClickListener;
        OnClickListener SecondClickListener = this.secondClickListener;

        // For example, after only setSecondClickListener the flags are 2. Since 2 & 0x5 is 0, the
        // first button keeps its current listener.
        if ((dirtyFlags & 0x5L) != 0) {
            this.firstButton.setOnClickListener(FirstClickListener);
        }
        if ((dirtyFlags & 0x6L) != 0) {
            this.secondButton.setOnClickListener(SecondClickListener);
        }
    }

    private ButtonsBinding(@Nullable DataBindingComponent bindingComponent,
                           View root, Object[]bindings) {
        super(bindingComponent, root, 0
                , (TextView) bindings[1]
                , (TextView) bindings[2]
        );
        this.firstButton.setTag(null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.secondButton.setTag(null);
        setRootTag(root);
        markDirty();
    }
}
