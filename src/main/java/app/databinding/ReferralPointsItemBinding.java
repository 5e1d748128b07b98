/*
 * Abstract binding for the referral points item layout. It holds a title string plus the progress
 * bar, container and title text view. Its static inflate methods build the concrete binding from
 * that layout. setTitle is left to the subclass, which stores the string and schedules a rebind.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.dalratro.dalratro.R;
import com.dalratro.dalratro.profile.widget.CircleProgressBar;

public abstract class ReferralPointsItemBinding extends ViewDataBinding  {

    /**
     * Read by the subclass's executeBindings as the title text.
     */
    @Nullable
    protected String title;

    @NonNull
    public final CircleProgressBar progressBar;

    @NonNull
    public final ConstraintLayout container;

    @NonNull
    public final TextView titleView;

    protected ReferralPointsItemBinding(@Nullable Object bindingComponent, @NonNull View root, int localFieldCount,
        ImageView chevron, CircleProgressBar progressBar, ConstraintLayout container, View spacer,
        TextView titleView, TextView titleLabel) {
        super(bindingComponent, root, localFieldCount);
        this.progressBar = progressBar;
        this.container = container;
        this.titleView = titleView;
    }

    /**
     * Passes the default component from DataBindingUtil, which is null unless one has been set.
     */
    @NonNull
    public static ReferralPointsItemBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ReferralPointsItemBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // inflateInternal inflates R.layout.referral_points_item and returns the binding created
        // for it, cast to this base type.
        return (ReferralPointsItemBinding)ViewDataBinding.inflateInternal(inflater, R.layout.referral_points_item, root, attachToRoot, bindingComponent);
    }

    public abstract void setTitle(@Nullable String title);

}
