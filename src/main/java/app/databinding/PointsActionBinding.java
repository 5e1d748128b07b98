/*
 * Abstract binding for a points row with title, subtitle, value and action text views. Besides
 * those views it holds a nullable label and four optional click listeners. The subclass setters
 * store these, and its executeBindings applies one listener to each view.
 */
package app.databinding;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public abstract class PointsActionBinding extends ViewDataBinding {
  @NonNull
  public final TextView titleView;

  @NonNull
  public final TextView subtitleView;

  @NonNull
  public final TextView valueView;

  @NonNull
  public final TextView actionView;

  /**
   * Written by the subclass as the action view's text.
   */
  @Nullable
  protected String label;

  @Nullable
  protected OnClickListener onFirstClick;

  @Nullable
  protected OnClickListener onSecondClick;

  @Nullable
  protected OnClickListener onThirdClick;

  @Nullable
  protected OnClickListener onFourthClick;

  protected PointsActionBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView titleView, TextView subtitleView, TextView valueView, TextView actionView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.titleView = titleView;
    this.subtitleView = subtitleView;
    this.valueView = valueView;
    this.actionView = actionView;
  }
}
