/*
 * Abstract base for profile rows. It holds the six nullable values a subclass binds (badge count,
 * badge flag, arrow flag, click listener, subtitle and title) and the five views they act on. The
 * subclass constructor passes each view in from its mapped slot.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public abstract class ProfileItemBinding extends ViewDataBinding  {

    /**
     * Wrapper types let an unset value be told apart from false or 0. ProfileDetailBinding treats
     * a null hasBadge as visible and a null showArrow as hidden.
     */
    @Nullable
    protected Integer badgeCount;
    @Nullable
    protected Boolean hasBadge;
    @Nullable
    protected Boolean showArrow;
    @Nullable
    protected View.OnClickListener clickListener;
    @Nullable
    protected String subtitle;
    @Nullable
    protected String title;

    @NonNull
    public final ImageView icon;

    @NonNull
    public final ConstraintLayout container;

    @NonNull
    public final View divider;

    @NonNull
    public final TextView titleView;

    @NonNull
    public final TextView subtitleView;

    protected ProfileItemBinding(@Nullable Object bindingComponent, @NonNull View root, int localFieldCount,
        ImageView icon, ConstraintLayout container, View divider, TextView titleView,
        TextView subtitleView) {
        super(bindingComponent, root, localFieldCount);
        this.icon = icon;
        this.container = container;
        this.divider = divider;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
    }

}
