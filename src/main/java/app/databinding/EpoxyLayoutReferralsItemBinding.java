/*
 * Binds eight nullable values to one row. They set a spacer's visibility, the row background from
 * a cell type, and an active state that drives two icons and the row's opacity. They also set
 * three texts, a chevron's visibility and the row's click listener. Each setter owns one bit, 0x1
 * to 0x80 in declaration order, and the full-rebind bit is 0x100. executeBindings takes and clears
 * the bits under the lock and runs only the blocks whose variable bit or 0x100 is set. Every null
 * maps to a fixed result, so the row can bind before any setter runs.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import app.views.CellStyleKt;

/**
 * Binding of epoxy_layout_referrals_item: a reward row of the points screen (free trip): title,
 * "up to" amount, points needed, a tag icon and dot that are blue while the reward can be
 * redeemed, the cell shape and an optional chevron.
 * Dirty bits: one per variable in declaration order, then 0x100 for a full rebind.
 */
public class EpoxyLayoutReferralsItemBinding extends ViewDataBinding {

    /**
     * Null here means the layout has no included layouts and no views found by id alone, so
     * mapBindings collects only the tagged views.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;

    @NonNull
    public final View spacer;
    @NonNull
    public final ConstraintLayout row;
    @NonNull
    public final ImageView tagIcon;
    @NonNull
    public final TextView titleView;
    @NonNull
    public final TextView messageView;
    @NonNull
    public final TextView subtitleView;
    @NonNull
    public final ImageView chevron;
    @NonNull
    public final ImageView circleIcon;
    @Nullable
    private Boolean addSpacer;
    @Nullable
    private Integer cellType;
    @Nullable
    private Boolean isActive;
    @Nullable
    private String title;
    @Nullable
    private String message;
    @Nullable
    private String subtitle;
    @Nullable
    private Boolean addChevron;
    @Nullable
    private OnClickListener onClick;

    // Bit set of the bindings still waiting to run
    private long mDirtyFlags = -1L;

    /**
     * Nine views are mapped. The root is at index 0, then the spacer, row, tag icon, three text
     * views, chevron and circle icon at 1 to 8, matching the casts in the private constructor.
     */
    public EpoxyLayoutReferralsItemBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root,
                ViewDataBinding.mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }

    private EpoxyLayoutReferralsItemBinding(@Nullable DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        ((View) bindings[0]).setTag(null);
        this.spacer = (View) bindings[1];
        this.spacer.setTag(null);
        this.row = (ConstraintLayout) bindings[2];
        this.row.setTag(null);
        this.tagIcon = (ImageView) bindings[3];
        this.tagIcon.setTag(null);
        this.titleView = (TextView) bindings[4];
        this.titleView.setTag(null);
        this.messageView = (TextView) bindings[5];
        this.messageView.setTag(null);
        this.subtitleView = (TextView) bindings[6];
        this.subtitleView.setTag(null);
        this.chevron = (ImageView) bindings[7];
        this.chevron.setTag(null);
        this.circleIcon = (ImageView) bindings[8];
        this.circleIcon.setTag(null);
        setRootTag(root);
        // Sets only 0x100, so the first pass runs all eight blocks and writes the null-case result
        // for every variable not yet set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x100L;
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
        // Ids map to setters one to one; an unmatched id returns false and leaves every value
        // untouched.
        if (2 == variableId) {
            setAddSpacer((Boolean) variable);
            return true;
        }
        else if (3 == variableId) {
            setCellType((Integer) variable);
            return true;
        }
        else if (6 == variableId) {
            setIsActive((Boolean) variable);
            return true;
        }
        else if (18 == variableId) {
            setTitle((String) variable);
            return true;
        }
        else if (10 == variableId) {
            setMessage((String) variable);
            return true;
        }
        else if (15 == variableId) {
            setSubtitle((String) variable);
            return true;
        }
        else if (1 == variableId) {
            setAddChevron((Boolean) variable);
            return true;
        }
        else if (11 == variableId) {
            setOnClick((OnClickListener) variable);
            return true;
        }
        return false;
    }

    public void setAddSpacer(@Nullable Boolean addSpacer) {
        this.addSpacer = addSpacer;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    public void setCellType(@Nullable Integer cellType) {
        this.cellType = cellType;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    public void setIsActive(@Nullable Boolean isActive) {
        this.isActive = isActive;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    public void setTitle(@Nullable String title) {
        this.title = title;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(18);
        super.requestRebind();
    }

    public void setMessage(@Nullable String message) {
        this.message = message;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(10);
        super.requestRebind();
    }

    public void setSubtitle(@Nullable String subtitle) {
        this.subtitle = subtitle;
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(15);
        super.requestRebind();
    }

    public void setAddChevron(@Nullable Boolean addChevron) {
        this.addChevron = addChevron;
        synchronized(this) {
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    public void setOnClick(@Nullable OnClickListener onClick) {
        this.onClick = onClick;
        synchronized(this) {
            mDirtyFlags |= 0x80L;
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
        // Each block's mask is its variable's bit plus 0x100. Example: setTitle sets 0x8. 0x8 &
        // 0x108 is non-zero while 0x8 & 0x101 is zero, so only the title is rewritten.
        if ((dirtyFlags & 0x101L) != 0) {
            // Shown only when set to true.
            this.spacer.setVisibility(Boolean.TRUE.equals(addSpacer) ? View.VISIBLE : View.GONE);
        }
        if ((dirtyFlags & 0x102L) != 0) {
            // A null cell type is passed as 0; otherwise the boxed value is unboxed before it
            // reaches setCellBackground.
            CellStyleKt.setCellBackground(this.row, cellType == null ? 0 : ViewDataBinding.safeUnbox(cellType));
        }
        if ((dirtyFlags & 0x104L) != 0) {
            // A null or false isActive counts as inactive for both icons and the opacity. Example:
            // a null isActive gives false, so the row's alpha is 0.5; true gives 1.
            CellStyleKt.setTagIcon(this.tagIcon, Boolean.TRUE.equals(isActive));
            CellStyleKt.setCircleIcon(this.circleIcon, Boolean.TRUE.equals(isActive));
            this.row.setAlpha(Boolean.TRUE.equals(isActive) ? 1f : 0.5f);
        }
        if ((dirtyFlags & 0x108L) != 0) {
            TextViewBindingAdapter.setText(this.titleView, title);
        }
        if ((dirtyFlags & 0x110L) != 0) {
            TextViewBindingAdapter.setText(this.messageView, message);
        }
        if ((dirtyFlags & 0x120L) != 0) {
            TextViewBindingAdapter.setText(this.subtitleView, subtitle);
        }
        if ((dirtyFlags & 0x140L) != 0) {
            // Hidden only when set to false.
            this.chevron.setVisibility(Boolean.FALSE.equals(addChevron) ? View.GONE : View.VISIBLE);
        }
        // Clickability follows whether a listener is present, because setOnClickListener(null)
        // alone would leave the row clickable.
        if ((dirtyFlags & 0x180L) != 0) {
            this.row.setOnClickListener(onClick);
            this.row.setClickable(onClick != null);
        }
    }
}
