/*
 * Abstract binding for the circle progress widget layout. It keeps the button, the progress bar
 * and three point text views. Its static inflate methods build the concrete binding by inflating
 * that layout through the data binding library.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.dalratro.dalratro.R;
import com.dalratro.dalratro.profile.widget.CircleProgressBar;

public abstract class CircleProgressBarWidgetBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout button;

  @NonNull
  public final CircleProgressBar circleProgress;

  @NonNull
  public final TextView pendingPoints;

  @NonNull
  public final TextView points;

  @NonNull
  public final TextView totalPoints;

  protected CircleProgressBarWidgetBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout button, ImageView buttonDeactivatedImage, CircleProgressBar circleProgress,
      TextView pendingPoints, TextView points, TextView totalPoints) {
    super(_bindingComponent, _root, _localFieldCount);
    this.button = button;
    this.circleProgress = circleProgress;
    this.pendingPoints = pendingPoints;
    this.points = points;
    this.totalPoints = totalPoints;
  }

  /**
   * Uses the default component from DataBindingUtil, which is null unless one has been set.
   */
  @NonNull
  public static CircleProgressBarWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static CircleProgressBarWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot,
      @Nullable Object bindingComponent) {
    // inflateInternal inflates R.layout.circle_progress_bar_widget and returns the binding created
    // for it, cast to this base type. With attachToRoot true, the new view is added to root.
    return (CircleProgressBarWidgetBinding)ViewDataBinding.inflateInternal(inflater, R.layout.circle_progress_bar_widget, root, attachToRoot, bindingComponent);
  }
}
