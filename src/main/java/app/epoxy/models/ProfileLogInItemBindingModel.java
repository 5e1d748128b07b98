/*
 * An Epoxy data-binding model for the profile log-in row. It carries two click listeners, one for
 * logging in and one for signing up, into the epoxy_layout_profile_log_in_item layout. Setters
 * call onMutation and return the model for chaining. addTo records the model's hash when debug
 * validation is on, and handlePreBind and handlePostBind compare against it, so a change made
 * after adding is caught. Both listeners count only by whether they are null, so equality, hashing
 * and the diffing bind ignore which listener instance is set.
 */
package app.epoxy.models;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.airbnb.epoxy.DataBindingEpoxyModel;
import com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder;
import com.airbnb.epoxy.EpoxyController;
import com.airbnb.epoxy.EpoxyModel;
import com.airbnb.epoxy.EpoxyViewHolder;
import com.airbnb.epoxy.GeneratedModel;
import com.airbnb.epoxy.OnModelBoundListener;
import com.airbnb.epoxy.OnModelUnboundListener;
import com.airbnb.epoxy.OnModelVisibilityChangedListener;
import com.airbnb.epoxy.OnModelVisibilityStateChangedListener;
import com.dalratro.dalratro.R;

public class ProfileLogInItemBindingModel extends DataBindingEpoxyModel
    implements GeneratedModel<DataBindingHolder>, ProfileLogInItemModelBuilder {
  /**
   * Optional lifecycle listeners; equals and hashCode look only at whether each is non-null.
   */
  private OnModelBoundListener<ProfileLogInItemBindingModel, DataBindingHolder> onModelBoundListener;
  private OnModelUnboundListener<ProfileLogInItemBindingModel, DataBindingHolder> onModelUnboundListener;
  private OnModelVisibilityStateChangedListener<ProfileLogInItemBindingModel, DataBindingHolder> onModelVisibilityStateChangedListener;
  private OnModelVisibilityChangedListener<ProfileLogInItemBindingModel, DataBindingHolder> onModelVisibilityChangedListener;
  /**
   * Bound to layout variable 9; only whether it is null affects equality, hashing and rebinding.
   */
  private View.OnClickListener logInClick;
  /**
   * Bound to layout variable 14, with the same null-only treatment as logInClick.
   */
  private View.OnClickListener signUpClick;

  @Override
  public ProfileLogInItemBindingModel setLogInClick(View.OnClickListener logInClick) {
    // onMutation runs before the write so the base model can reject changes made after it was
    // added to a controller.
    onMutation();
    this.logInClick = logInClick;
    return this;
  }

  @Override
  public void onVisibilityChanged(
      float percentVisibleHeight, float percentVisibleWidth, int visibleHeight, int visibleWidth,
      DataBindingHolder object) {
    // The listener sees the visibility values before the base class handles them.
    if (onModelVisibilityChangedListener != null) {
      onModelVisibilityChangedListener.onVisibilityChanged(this, object, percentVisibleHeight, percentVisibleWidth, visibleHeight, visibleWidth);
    }
    super.onVisibilityChanged(percentVisibleHeight, percentVisibleWidth, visibleHeight, visibleWidth, object);
  }

  @Override
  public void onVisibilityStateChanged(int visibilityState, DataBindingHolder object) {
    if (onModelVisibilityStateChangedListener != null) {
      onModelVisibilityStateChangedListener.onVisibilityStateChanged(this, object, visibilityState);
    }
    super.onVisibilityStateChanged(visibilityState, object);
  }

  @Override
  public void addTo(EpoxyController controller) {
    // The hash is recorded only after super.addTo registers the model, so both click listeners
    // must be set before this call.
    super.addTo(controller);
    addWithDebugValidation(controller);
  }

  @Override
  protected int getDefaultLayout() {
    // The layout must declare the logInClick and signUpClick variables, or the first full bind
    // throws.
    return R.layout.epoxy_layout_profile_log_in_item;
  }

  @Override
  public ProfileLogInItemBindingModel setSignUpClick(View.OnClickListener signUpClick) {
    onMutation();
    this.signUpClick = signUpClick;
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof ProfileLogInItemBindingModel)) return false;
    // super.equals compares the base model's own state before the listeners are checked.
    if (!super.equals(o)) return false;
    ProfileLogInItemBindingModel that = (ProfileLogInItemBindingModel) o;
    if ((onModelBoundListener == null) != (that.onModelBoundListener == null)) return false;
    if ((onModelUnboundListener == null) != (that.onModelUnboundListener == null)) return false;
    if ((onModelVisibilityStateChangedListener == null) != (that.onModelVisibilityStateChangedListener == null)) return false;
    if ((onModelVisibilityChangedListener == null) != (that.onModelVisibilityChangedListener == null)) return false;
    // Two models holding different non-null log-in listeners are equal here.
    if ((logInClick == null) != (that.logInClick == null)) return false;
    if ((signUpClick == null) != (that.signUpClick == null)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // Each step is result = 31 * result + term. Example: with super hash h, no lifecycle
    // listeners, logInClick set and signUpClick null, the result goes h*31^4, then h*31^5 + 1,
    // then h*31^6 + 31, wrapping on int overflow.
    result = 31 * result + (onModelBoundListener != null ? 1 : 0);
    result = 31 * result + (onModelUnboundListener != null ? 1 : 0);
    result = 31 * result + (onModelVisibilityStateChangedListener != null ? 1 : 0);
    result = 31 * result + (onModelVisibilityChangedListener != null ? 1 : 0);
    result = 31 * result + (logInClick != null ? 1 : 0);
    result = 31 * result + (signUpClick != null ? 1 : 0);
    return result;
  }

  @Override
  protected void setDataBindingVariables(ViewDataBinding binding) {
    // The numbers are the layout's data binding variable ids.
    if (!binding.setVariable(9, logInClick)) {
      // setVariable returns false when the layout lacks variable 9, so a layout without logInClick
      // throws here before signUpClick is set.
      throw new IllegalStateException("The attribute logInClick was defined in your data binding model (com.airbnb.epoxy.DataBindingEpoxyModel) but a data variable of that name was not found in the layout.");
    }
    if (!binding.setVariable(14, signUpClick)) {
      throw new IllegalStateException("The attribute signUpClick was defined in your data binding model (com.airbnb.epoxy.DataBindingEpoxyModel) but a data variable of that name was not found in the layout.");
    }
  }

  @Override
  protected void setDataBindingVariables(ViewDataBinding binding, EpoxyModel<?> previousModel) {
    // A null previous model, or one of another type, gets the full bind along with its
    // missing-variable checks.
    if (!(previousModel instanceof ProfileLogInItemBindingModel)) {
      setDataBindingVariables(binding);
      return;
    }
    ProfileLogInItemBindingModel that = (ProfileLogInItemBindingModel) previousModel;
    // Variable 9 is rewritten only when logInClick goes from null to set or back; return values
    // are not checked on this path.
    if ((logInClick == null) != (that.logInClick == null)) {
      binding.setVariable(9, logInClick);
    }
    if ((signUpClick == null) != (that.signUpClick == null)) {
      // Same null-only test for the sign-up listener and variable 14.
      binding.setVariable(14, signUpClick);
    }
  }

  @Override
  public String toString() {
    // Prints the listener objects themselves, then the base model's string.
    return "ProfileLogInItemBindingModel_{"
        + "logInClick=" + logInClick
        + ", signUpClick=" + signUpClick
        + "}"
        + super.toString();
  }

  @Override
  public void unbind(DataBindingHolder holder) {
    // The base unbind runs before the listener is told.
    super.unbind(holder);
    if (onModelUnboundListener != null) {
      onModelUnboundListener.onModelUnbound(this, holder);
    }
  }

  @Override
  public void handlePreBind(EpoxyViewHolder holder, DataBindingHolder dataBindingHolder, int position) {
    // With debug validation on, this throws if the hash differs from the one recorded in addTo,
    // e.g. setSignUpClick(null) called after adding.
    validateStateHasNotChangedSinceAdded("The model was changed between being added to the controller and being bound.", position);
  }

  @Override
  public ProfileLogInItemBindingModel id(long id) {
    // Narrows the return type so an id call can chain into setLogInClick and setSignUpClick.
    super.id(id);
    return this;
  }

  @Override
  public ProfileLogInItemBindingModel id(CharSequence key) {
    super.id(key);
    return this;
  }

  @Override
  public void handlePostBind(DataBindingHolder object, int position) {
    // The bound listener runs before the check, so a change it makes to this model is caught by
    // the validation.
    if (onModelBoundListener != null) {
      onModelBoundListener.onModelBound(this, object, position);
    }
    validateStateHasNotChangedSinceAdded("The model was changed during the bind call.", position);
  }
}
