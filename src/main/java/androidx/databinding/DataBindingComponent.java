package androidx.databinding;

/**
 * The binding component the data-binding compiler would generate for this app. The app's layouts
 * use no instance binding adapters, so it has no members; DataBindingUtil and ViewDataBinding
 * only pass it along.
 */
public interface DataBindingComponent {
}
