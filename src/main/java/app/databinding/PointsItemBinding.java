/*
 * Concrete binding for a points row. mapBindings fills five slots: the root ConstraintLayout in
 * slot 0 and four text views in slots 1 to 4. The label setter uses dirty bit 1 and the four
 * listener setters use bits 2, 4, 8 and 16, while bit 32 forces every view to refresh.
 * executeBindings writes the label as the action view's text and attaches the listeners to the
 * title, subtitle, value and action views in that order.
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

import androidx.databinding.adapters.TextViewBindingAdapter;

public class PointsItemBinding extends PointsActionBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;

    @NonNull
    private final ConstraintLayout rootLayout;

    // Bit set of the bindings still waiting to run
    private long mDirtyFlags = -1L;

    public PointsItemBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root,
                ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    /**
     * 32 is part of every mask in executeBindings. So the first pass after construction applies
     * all four listeners and the label, even when they are still null.
     */
    public void markDirty() {
        synchronized(this) {
            mDirtyFlags = 32L;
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
     * Ids 21, 8, 13, 16 and 22 route to the label setter and the first to fourth listener setters.
     * Unknown ids return false, and a value of the wrong type fails the cast.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (21 == variableId) {
            setLabel((String) variable);
        }
        else if (8 == variableId) {
            setFirstClickListener((OnClickListener) variable);
        }
        else if (13 == variableId) {
            setSecondClickListener((OnClickListener) variable);
        }
        else if (16 == variableId) {
            setThirdClickListener((OnClickListener) variable);
        }
        else if (22 == variableId) {
            setFourthClickListener((OnClickListener) variable);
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
     * Bit 1 refreshes only the action view's text; the listener on that same view uses bit 16.
     */
    public void setLabel(@Nullable String Label) {
        this.label = Label;
        synchronized(this) {
            mDirtyFlags |= 1L;
        }
        notifyPropertyChanged(21);
        super.requestRebind();
    }
    public void setFirstClickListener(@Nullable OnClickListener FirstClickListener) {
        this.onFirstClick = FirstClickListener;
        synchronized(this) {
            mDirtyFlags |= 2L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }
    public void setSecondClickListener(@Nullable OnClickListener SecondClickListener) {
        this.onSecondClick = SecondClickListener;
        synchronized(this) {
            mDirtyFlags |= 4L;
        }
        notifyPropertyChanged(13);
        super.requestRebind();
    }
    public void setThirdClickListener(@Nullable OnClickListener ThirdClickListener) {
        this.onThirdClick = ThirdClickListener;
        synchronized(this) {
            mDirtyFlags |= 8L;
        }
        notifyPropertyChanged(16);
        super.requestRebind();
    }
    public void setFourthClickListener(@Nullable OnClickListener FourthClickListener) {
        this.onFourthClick = FourthClickListener;
        synchronized(this) {
            mDirtyFlags |= 16L;
        }
        notifyPropertyChanged(22);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            // Reading and zeroing the flags together means a setter racing with this pass is
            // either seen now or leaves its bit for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        String Label = this.label;
        OnClickListener FirstClickListener = this.onFirstClick;
        OnClickListener SecondClickListener = this.onSecondClick;
        OnClickListener ThirdClickListener = this.onThirdClick;
        OnClickListener FourthClickListener = this.onFourthClick;

        // Each mask is its setter's bit plus 0x20. For example, flags of 0x4 from
        // setSecondClickListener match only 0x24, so only subtitleView gets a new listener.
        if ((dirtyFlags & 0x22L) != 0) {
            titleView.setOnClickListener(FirstClickListener);
        }
        if ((dirtyFlags & 0x24L) != 0) {
            subtitleView.setOnClickListener(SecondClickListener);
        }
        if ((dirtyFlags & 0x28L) != 0) {
            valueView.setOnClickListener(ThirdClickListener);
        }
        if ((dirtyFlags & 0x30L) != 0) {
            actionView.setOnClickListener(FourthClickListener);
        }
        // The label and the fourth listener both act on actionView, but they refresh
        // independently: 0x21 for the text versus 0x30 for the listener.
        if ((dirtyFlags & 0x21L) != 0) {
            TextViewBindingAdapter.setText(actionView, Label);
        }
    }

    private PointsItemBinding(@Nullable DataBindingComponent bindingComponent,
                              View root, Object[]bindings) {
        // Slot 3 is passed as the subtitle view and slot 2 as the value view. The layout's tag
        // numbering, not the parameter order, decides which view is which.
        super(bindingComponent, root, 0
                , (TextView) bindings[1]
                , (TextView) bindings[3]
                , (TextView) bindings[2]
                , (TextView) bindings[4]
        );
        // Clearing the binding tags that mapBindings read, then calling setRootTag, lets the
        // library find this binding from the root view.
        this.titleView.setTag(null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.subtitleView.setTag(null);
        this.valueView.setTag(null);
        this.actionView.setTag(null);
        setRootTag(root);
        markDirty();
    }
}
