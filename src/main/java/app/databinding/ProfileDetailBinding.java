/*
 * Concrete binding for a profile detail row, built on the fields of ProfileItemBinding.
 * mapBindings fills six slots: the root ConstraintLayout plus five views. The setters for badge
 * flag, count, subtitle, arrow flag, title and click listener set bits 1, 2, 4, 8, 16 and 32, and
 * bit 64 marks a full refresh. executeBindings derives values only for dirty groups and applies
 * them to the views. The badge flag sets icon visibility, the count sets the container background,
 * the subtitle sets its text and visibility, the arrow flag sets divider visibility, the title
 * sets its text, and the listener handles container clicks.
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

public class ProfileDetailBinding extends ProfileItemBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;

    @NonNull
    private final ConstraintLayout rootLayout;

    // Bit set of the bindings still waiting to run
    private long mDirtyFlags = -1L;

    public ProfileDetailBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, 
                ViewDataBinding.mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }

    /**
     * 64 is in every mask of executeBindings. So after construction all six groups are applied
     * from the current fields, which start null and take their null branches.
     */
    public void markDirty() {
        synchronized(this) {
            mDirtyFlags = 64L;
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
     * Ids 1, 3, 15, 2, 18 and 11 route to the setters for hasBadge, count, subtitle, showArrow,
     * title and onClick; any other id returns false. A null passes every cast, but a value of
     * another type throws.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (1 == variableId) {
            setHasBadge((Boolean) variable);
        }
        else if (3 == variableId) {
            setCount((Integer) variable);
        }
        else if (15 == variableId) {
            setSubtitle((String) variable);
        }
        else if (2 == variableId) {
            setShowArrow((Boolean) variable);
        }
        else if (18 == variableId) {
            setTitle((String) variable);
        }
        else if (11 == variableId) {
            setOnClick((OnClickListener) variable);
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

    public void setHasBadge(@Nullable Boolean HasBadge) {
        this.hasBadge = HasBadge;
        synchronized(this) {
            mDirtyFlags |= 1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    /**
     * showArrow uses bit 8 and subtitle uses bit 4, whatever order the setters appear in. The
     * masks in executeBindings depend on these exact bits.
     */
    public void setShowArrow(@Nullable Boolean ShowArrow) {
        this.showArrow = ShowArrow;
        synchronized(this) {
            mDirtyFlags |= 8L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    /**
     * Stored in badgeCount. This value feeds the container background through CellStyleKt, not a
     * badge view.
     */
    public void setCount(@Nullable Integer Count) {
        this.badgeCount = Count;
        synchronized(this) {
            mDirtyFlags |= 2L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }
    public void setOnClick(@Nullable OnClickListener OnClick) {
        this.clickListener = OnClick;
        synchronized(this) {
            mDirtyFlags |= 32L;
        }
        notifyPropertyChanged(11);
        super.requestRebind();
    }
    public void setSubtitle(@Nullable String Subtitle) {
        this.subtitle = Subtitle;
        synchronized(this) {
            mDirtyFlags |= 4L;
        }
        notifyPropertyChanged(15);
        super.requestRebind();
    }
    public void setTitle(@Nullable String Title) {
        this.title = Title;
        synchronized(this) {
            mDirtyFlags |= 16L;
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
        // Fields are read after the lock is released. A setter running now may show its new value
        // in this pass and still leave its bit for a second pass.
        Boolean HasBadge = this.hasBadge;
        Integer Count = this.badgeCount;
        int CountIntSafe = 0;
        String Subtitle = this.subtitle;
        Boolean ShowArrow = this.showArrow;
        String Title = this.title;
        OnClickListener OnClick = this.clickListener;
        boolean isBadgeCountNotNull = false;
        boolean isSubtitleEmptyBoolean = false;
        int SubtitleEmptyVISIBLESubtitleEmptyGONE = 0;
        boolean IsHasBadgeNull = false;
        boolean hasBadgeTrue = false;
        int hasBadgeTrueTruePosition = 0;
        boolean isShowArrowNull = false;
        boolean showArrowOrFalse = false;
        int showArrowVisibility = 0;

        // A null hasBadge counts as true. So the icon is VISIBLE (0) unless hasBadge is explicitly
        // false, which gives GONE (8).
        if ((dirtyFlags & 0x41L) != 0) {


                // read HasBadge == null
                IsHasBadgeNull = HasBadge == null;
            if((dirtyFlags & 0x41L) != 0) {
                if (IsHasBadgeNull) {
                        dirtyFlags |= 0x4000L;
                    }
                else {
                        dirtyFlags |= 0x2000L;
                    }
            }


                // read HasBadge == null ? true : HasBadge
                hasBadgeTrue = ((IsHasBadgeNull) ? (true) : (HasBadge));
                // read HasBadge == null ? true : HasBadge ? 0 : 8
                hasBadgeTrueTruePosition = ((hasBadgeTrue) ? (0) : (8));
        }
        // A null count becomes 0 before it reaches setCellBackground; safeUnbox turns a non-null
        // Integer into an int.
        if ((dirtyFlags & 0x42L) != 0) {


                // read Count != null
                isBadgeCountNotNull = Count != null;


                // read Count != null ? safeUnbox(Count) : 0
                CountIntSafe = ((isBadgeCountNotNull) ? (ViewDataBinding.safeUnbox(Count)) : (0));
        }
        // Null and "" both count as empty. For example, a subtitle of "" has length 0 and becomes
        // GONE, while "Points" has length 6 and stays VISIBLE.
        if ((dirtyFlags & 0x44L) != 0) {


                // read (Subtitle != null ? Subtitle.length() : 0) == 0
                isSubtitleEmptyBoolean = (Subtitle != null ? Subtitle.length() : 0) == 0;
            if((dirtyFlags & 0x44L) != 0) {
                if (isSubtitleEmptyBoolean) {
                        dirtyFlags |= 0x1000L;
                    }
                else {
                        dirtyFlags |= 0x800L;
                    }
            }


                // read subtitle empty ? View.GONE : View.VISIBLE
                SubtitleEmptyVISIBLESubtitleEmptyGONE = ((isSubtitleEmptyBoolean) ? (View.GONE) : (View.VISIBLE));
        }
        // Unlike hasBadge, a null showArrow defaults to false. So the divider is GONE unless
        // showArrow is true.
        if ((dirtyFlags & 0x48L) != 0) {


                // read ShowArrow == null
                isShowArrowNull = ShowArrow == null;
            if((dirtyFlags & 0x48L) != 0) {
                if (isShowArrowNull) {
                        dirtyFlags |= 0x10000L;
                    }
                else {
                        dirtyFlags |= 0x8000L;
                    }
            }


                // read ShowArrow == null ? false : ShowArrow
                showArrowOrFalse = ((isShowArrowNull) ? (false) : (ShowArrow));


                // read (ShowArrow == null ? false : ShowArrow) ? View.VISIBLE : View.GONE
                showArrowVisibility = ((showArrowOrFalse) ? (View.VISIBLE) : (View.GONE));
        }

        // Views are touched only for dirty groups. For example, after setTitle alone the flags are
        // 0x10, only 0x50 matches, and only the title text changes.
        if ((dirtyFlags & 0x41L) != 0) {
            this.icon.setVisibility(hasBadgeTrueTruePosition);
        }
        if ((dirtyFlags & 0x60L) != 0) {
            this.container.setOnClickListener(OnClick);
        }
        // The count bit 2 drives only the container background, so changing the count restyles the
        // container and nothing else.
        if ((dirtyFlags & 0x42L) != 0) {
            CellStyleKt.setCellBackground(this.container, CountIntSafe);
        }
        if ((dirtyFlags & 0x48L) != 0) {
            this.divider.setVisibility(showArrowVisibility);
        }
        // Text and visibility come from the same subtitle value, so they always change together.
        if ((dirtyFlags & 0x44L) != 0) {
            TextViewBindingAdapter.setText(this.subtitleView, Subtitle);
            this.subtitleView.setVisibility(SubtitleEmptyVISIBLESubtitleEmptyGONE);
        }
        if ((dirtyFlags & 0x50L) != 0) {
            TextViewBindingAdapter.setText(this.titleView, Title);
        }
    }

    private ProfileDetailBinding(@Nullable DataBindingComponent bindingComponent, 
                                 View root, Object[]bindings) {
        // Slot order differs from the parameter order: icon 5, container 2, divider 1, titleView
        // 3, subtitleView 4. The slots must match the layout's binding tags.
        super(bindingComponent, root, 0
                , (ImageView) bindings[5]
                , (ConstraintLayout) bindings[2]
                , (View) bindings[1]
                , (TextView) bindings[3]
                , (TextView) bindings[4]
        );
        // Clearing each mapped view's binding tag, then calling setRootTag, lets the library find
        // this binding from the root view.
        this.icon.setTag(null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.container.setTag(null);
        this.divider.setTag(null);
        this.titleView.setTag(null);
        this.subtitleView.setTag(null);
        setRootTag(root);
        markDirty();
    }
}
