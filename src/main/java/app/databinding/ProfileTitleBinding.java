/*
 * Concrete binding for the referral points item layout, bound to a single title string. The static
 * table maps five view ids to slots 2 to 6; slot 1 is the title text view, reached through its
 * binding tag, and slot 0 is the root. setTitle stores the string, sets bit 1 and requests a
 * rebind. executeBindings writes the text and then hides the view if the resulting text is empty.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.dalratro.dalratro.R;
import com.dalratro.dalratro.profile.widget.CircleProgressBar;
import androidx.databinding.adapters.TextViewBindingAdapter;

public class ProfileTitleBinding extends ReferralPointsItemBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    
    static {
        // These slot numbers must match the indexes the private constructor casts. For example,
        // circle_progress goes to slot 4 and is passed as the CircleProgressBar.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.spacer, 2);
        sViewsWithIds.put(com.dalratro.dalratro.R.id.profile_item, 3);
        sViewsWithIds.put(com.dalratro.dalratro.R.id.circle_progress, 4);
        sViewsWithIds.put(R.id.title, 5);
        sViewsWithIds.put(com.dalratro.dalratro.R.id.chevron, 6);
    }
    
    @NonNull
    private final ConstraintLayout rootLayout;

    // Bit set of the bindings still waiting to run
    private long mDirtyFlags = -1L;

    public ProfileTitleBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, 
                ViewDataBinding.mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }

    /**
     * Bit 2 is the full refresh and setTitle uses bit 1. Mask 0x3 in executeBindings covers both.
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

    /**
     * Only id 12 is accepted, routed to setTitle; any other id returns false.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (12 == variableId) {
            setTitle((String) variable);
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
     * Implements the abstract setter of ReferralPointsItemBinding, so callers holding the base
     * type reach this code.
     */
    @Override
    public void setTitle(@Nullable String Title) {
        this.title = Title;
        synchronized(this) {
            mDirtyFlags |= 1L;
        }
        notifyPropertyChanged(12);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        String Title = this.title;
        boolean isTitleEmpty = false;

        // Only a full rebind (0x2) reads the length here. setTitle alone sets 0x1, which
        // refreshes both the text and the visibility below.
        if ((dirtyFlags & 0x2L) != 0) {


                // read titleView.length() == 0
                isTitleEmpty = this.titleView
                    .length() == 0;
            if((dirtyFlags & 0x2L) != 0) {
                if (isTitleEmpty) {
                        dirtyFlags |= 0x8L;
                    }
                else {
                        dirtyFlags |= 0x4L;
                    }
            }
        }

        // Visibility follows the text actually set. For example, a null or "" title leaves length
        // 0 and becomes GONE, while "Gold" gives length 4 and stays VISIBLE.
        if ((dirtyFlags & 0x3L) != 0) {
            TextViewBindingAdapter.setText(this.titleView, Title);
            // the length is read again after the text was set
            this.titleView.setVisibility(((this.titleView.length() == 0) ? (View.GONE) : (View.VISIBLE)));
        }
    }

    private ProfileTitleBinding(@Nullable DataBindingComponent bindingComponent, 
                                View root, Object[]bindings) {
        // Slot 1 is passed as titleView and slot 5 as titleLabel. Slot 4 becomes progressBar and
        // slot 3 becomes the container.
        super(bindingComponent, root, 0
                , (ImageView) bindings[6]
                , (CircleProgressBar) bindings[4]
                , (ConstraintLayout) bindings[3]
                , (View) bindings[2]
                , (TextView) bindings[1]
                , (TextView) bindings[5]
        );
        // Clears tags only on the root and on the title view this binding writes to, then links
        // the root to this binding.
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.titleView.setTag(null);
        setRootTag(root);
        markDirty();
    }
}
