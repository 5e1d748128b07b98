/*
 * Abstract binding base that holds a nullable title string for subclasses to bind. It passes the
 * component, root and field count on to ViewDataBinding.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public abstract class TitleBaseBinding extends ViewDataBinding  {

    @Nullable
    protected String title;

    protected TitleBaseBinding(@Nullable Object bindingComponent, @NonNull View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
    }
}
