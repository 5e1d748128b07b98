/*
 * Abstract binding for a layout with two tappable text views. It holds both views as final fields,
 * plus the two optional click listeners that ButtonsBinding's setters store and later attach to
 * them.
 */
package app.databinding;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public abstract class ButtonsBaseBinding extends ViewDataBinding  {

    @Nullable
    protected OnClickListener firstClickListener;
    @Nullable
    protected OnClickListener secondClickListener;

    @NonNull
    public final TextView firstButton;

    @NonNull
    public final TextView secondButton;

    protected ButtonsBaseBinding(@Nullable Object bindingComponent, @NonNull View root, int localFieldCount,
        TextView firstButton, TextView secondButton) {
        super(bindingComponent, root, localFieldCount);
        this.firstButton = firstButton;
        this.secondButton = secondButton;
    }

}
