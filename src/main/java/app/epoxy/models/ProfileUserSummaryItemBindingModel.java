/*
 * An Epoxy data-binding model for the profile's user summary row. It holds an initial, a user name
 * and an email string and binds them into the epoxy_layout_profile_user_summary_item layout.
 * Setters call onMutation and return the model for chaining. addTo records the hash when debug
 * validation is on; handlePreBind and handlePostBind compare against it, so a string changed after
 * adding fails validation. On rebind after a model of the same type, only the strings that differ
 * are written to the binding.
 */
package app.epoxy.models;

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

public class ProfileUserSummaryItemBindingModel extends DataBindingEpoxyModel
    implements GeneratedModel<DataBindingHolder>, ProfileUserSummaryItemModelBuilder {
  /**
   * Optional lifecycle listeners; equals and hashCode look only at whether each is non-null.
   */
  private OnModelBoundListener<ProfileUserSummaryItemBindingModel, DataBindingHolder> onModelBoundListener;
  private OnModelUnboundListener<ProfileUserSummaryItemBindingModel, DataBindingHolder> onModelUnboundListener;
  private OnModelVisibilityStateChangedListener<ProfileUserSummaryItemBindingModel, DataBindingHolder> onModelVisibilityStateChangedListener;
  private OnModelVisibilityChangedListener<ProfileUserSummaryItemBindingModel, DataBindingHolder> onModelVisibilityChangedListener;
  /**
   * Compared by value in equals and in the diffing bind; an unset string stays null and is passed
   * to the layout as null.
   */
  private String initial;
  private String userName;
  private String email;

  @Override
  public void handlePreBind(EpoxyViewHolder holder, DataBindingHolder dataBindingHolder, int position) {
    // With debug validation on, this throws if the hash differs from the one recorded in addTo,
    // e.g. setEmail called after the model was added.
    validateStateHasNotChangedSinceAdded("The model was changed between being added to the controller and being bound.", position);
  }

  @Override
  public ProfileUserSummaryItemBindingModel id(CharSequence key) {
    // Narrows the return type so an id call can chain into this model's setters.
    super.id(key);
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
  public ProfileUserSummaryItemBindingModel id(long id) {
    super.id(id);
    return this;
  }

  @Override
  public void addTo(EpoxyController controller) {
    // The hash is recorded only after super.addTo registers the model, so all three strings must
    // be set before this call.
    super.addTo(controller);
    addWithDebugValidation(controller);
  }

  @Override
  public void onVisibilityStateChanged(int visibilityState, DataBindingHolder object) {
    // The state listener is told before the base class handles the new state.
    if (onModelVisibilityStateChangedListener != null) {
      onModelVisibilityStateChangedListener.onVisibilityStateChanged(this, object, visibilityState);
    }
    super.onVisibilityStateChanged(visibilityState, object);
  }

  @Override
  protected int getDefaultLayout() {
    // The layout must declare the initial, userName and email variables, or the first full bind
    // throws.
    return R.layout.epoxy_layout_profile_user_summary_item;
  }

  @Override
  public ProfileUserSummaryItemBindingModel setEmail(String email) {
    // onMutation runs before the write so the base model can reject changes made after it was
    // added to a controller.
    onMutation();
    this.email = email;
    return this;
  }

  @Override
  public ProfileUserSummaryItemBindingModel setInitial(String initial) {
    onMutation();
    this.initial = initial;
    return this;
  }

  @Override
  public ProfileUserSummaryItemBindingModel setUserName(String userName) {
    onMutation();
    this.userName = userName;
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof ProfileUserSummaryItemBindingModel)) return false;
    // super.equals compares the base model's own state before the strings are checked.
    if (!super.equals(o)) return false;
    ProfileUserSummaryItemBindingModel that = (ProfileUserSummaryItemBindingModel) o;
    if ((onModelBoundListener == null) != (that.onModelBoundListener == null)) return false;
    if ((onModelUnboundListener == null) != (that.onModelUnboundListener == null)) return false;
    if ((onModelVisibilityStateChangedListener == null) != (that.onModelVisibilityStateChangedListener == null)) return false;
    if ((onModelVisibilityChangedListener == null) != (that.onModelVisibilityChangedListener == null)) return false;
    // Null-safe comparison: two nulls match, while one null against a value does not.
    if (initial != null ? !initial.equals(that.initial) : that.initial != null) return false;
    if (userName != null ? !userName.equals(that.userName) : that.userName != null) return false;
    if (email != null ? !email.equals(that.email) : that.email != null) return false;
    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // Each step is result = 31 * result + term. Example: with super hash h, no listeners, and only
    // initial set to a string whose hash is k, the result is h*31^7 + k*31^2, because the two null
    // strings that follow each multiply by 31 and add 0.
    result = 31 * result + (onModelBoundListener != null ? 1 : 0);
    result = 31 * result + (onModelUnboundListener != null ? 1 : 0);
    result = 31 * result + (onModelVisibilityStateChangedListener != null ? 1 : 0);
    result = 31 * result + (onModelVisibilityChangedListener != null ? 1 : 0);
    result = 31 * result + (initial != null ? initial.hashCode() : 0);
    result = 31 * result + (userName != null ? userName.hashCode() : 0);
    result = 31 * result + (email != null ? email.hashCode() : 0);
    return result;
  }

  @Override
  protected void setDataBindingVariables(ViewDataBinding binding) {
    // The numbers are the layout's data binding variable ids.
    if (!binding.setVariable(5, initial)) {
      // setVariable returns false when the layout lacks variable 5, so a layout without initial
      // throws here before the other two are set.
      throw new IllegalStateException("The attribute initial was defined in your data binding model (com.airbnb.epoxy.DataBindingEpoxyModel) but a data variable of that name was not found in the layout.");
    }
    // Same check for userName; a missing variable 20 stops binding before email is set.
    if (!binding.setVariable(20, userName)) {
      throw new IllegalStateException("The attribute userName was defined in your data binding model (com.airbnb.epoxy.DataBindingEpoxyModel) but a data variable of that name was not found in the layout.");
    }
    if (!binding.setVariable(4, email)) {
      throw new IllegalStateException("The attribute email was defined in your data binding model (com.airbnb.epoxy.DataBindingEpoxyModel) but a data variable of that name was not found in the layout.");
    }
  }

  @Override
  protected void setDataBindingVariables(ViewDataBinding binding, EpoxyModel<?> previousModel) {
    // A null previous model, or one of another type, gets the full bind along with its
    // missing-variable checks.
    if (!(previousModel instanceof ProfileUserSummaryItemBindingModel)) {
      setDataBindingVariables(binding);
      return;
    }
    ProfileUserSummaryItemBindingModel that = (ProfileUserSummaryItemBindingModel) previousModel;
    // Only changed strings are written: the same initial and user name with a different email
    // rewrite only variable 4. Return values are not checked on this path.
    if (initial != null ? !initial.equals(that.initial) : that.initial != null) {
      binding.setVariable(5, initial);
    }
    if (userName != null ? !userName.equals(that.userName) : that.userName != null) {
      binding.setVariable(20, userName);
    }
    if (email != null ? !email.equals(that.email) : that.email != null) {
      binding.setVariable(4, email);
    }
  }

  @Override
  public String toString() {
    // Prints the three strings, then the base model's string.
    return "ProfileUserSummaryItemBindingModel_{"
        + "initial=" + initial
        + ", userName=" + userName
        + ", email=" + email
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
  public void handlePostBind(DataBindingHolder object, int position) {
    // The bound listener runs before the check, so a change it makes to this model is caught by
    // the validation.
    if (onModelBoundListener != null) {
      onModelBoundListener.onModelBound(this, object, position);
    }
    validateStateHasNotChangedSinceAdded("The model was changed during the bind call.", position);
  }
}
