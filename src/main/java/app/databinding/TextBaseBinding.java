/*
 * Abstract base that adds a nullable text field and passes the binding component, root view and
 * count of observed fields straight to ViewDataBinding.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

/**
 * Holds the nullable text that subclasses store and bind to their views (the twin of
 * TitleBaseBinding).
 */
public abstract class TextBaseBinding extends ViewDataBinding  {

    @Nullable
    protected String text;

    protected TextBaseBinding(@Nullable Object bindingComponent, @NonNull View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
    }
}
