/*
 * Abstract binding base that keeps one optional click listener for subclasses. Its constructor
 * only passes the component, root and field count on to ViewDataBinding.
 */
package app.databinding;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public abstract class ItemBaseBinding extends ViewDataBinding  {

    @Nullable
    protected OnClickListener clickListener;

    protected ItemBaseBinding(@Nullable Object bindingComponent, @NonNull View root, int localFieldCount,
        ImageView icon, TextView titleView, TextView subtitleView) {
        super(bindingComponent, root, localFieldCount);
    }

}
