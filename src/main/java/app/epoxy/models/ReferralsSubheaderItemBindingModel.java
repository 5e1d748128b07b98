/*
 * Epoxy row model that binds a single title into the small title layout through data binding. It
 * is added via addTo, bound via handlePreBind, a setDataBindingVariables overload and
 * handlePostBind, and released via unbind. equals and hashCode feed Epoxy's diffing and decide
 * when the row rebinds. The validate calls in the bind hooks catch changes made after the model
 * was added.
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

/**
 * Epoxy model for a small section title of the points screen. Every setter calls onMutation() before writing and returns this for chaining;
 * listeners count only by being set or not.
 */
public class ReferralsSubheaderItemBindingModel extends DataBindingEpoxyModel
    implements GeneratedModel<DataBindingHolder>, ReferralsTitleItemViewBuilder {
  /**
   * Optional callbacks, invoked only when set; equals and hashCode consider only whether each is
   * null.
   */
  private OnModelBoundListener<ReferralsSubheaderItemBindingModel, DataBindingHolder> onModelBoundListener;
  private OnModelUnboundListener<ReferralsSubheaderItemBindingModel, DataBindingHolder> onModelUnboundListener;
  private OnModelVisibilityStateChangedListener<ReferralsSubheaderItemBindingModel, DataBindingHolder> onModelVisibilityStateChangedListener;
  private OnModelVisibilityChangedListener<ReferralsSubheaderItemBindingModel, DataBindingHolder> onModelVisibilityChangedListener;
  /**
   * The only value sent to the layout; null is allowed and bound as null.
   */
  private String title;

  @Override
  public void handlePreBind(EpoxyViewHolder holder, DataBindingHolder dataBindingHolder, int position) {
    // Compares against the state captured at addTo, so a setTitle after adding fails the bind with
    // this message.
    validateStateHasNotChangedSinceAdded("The model was changed between being added to the controller and being bound.", position);
  }

  @Override
  public ReferralsSubheaderItemBindingModel id(long id) {
    super.id(id);
    return this;
  }

  @Override
  public ReferralsSubheaderItemBindingModel id(CharSequence key) {
    super.id(key);
    return this;
  }

  @Override
  public void addTo(EpoxyController controller) {
    super.addTo(controller);
    // Runs after super.addTo and records the model for the pre- and post-bind state checks.
    addWithDebugValidation(controller);
  }

  @Override
  protected int getDefaultLayout() {
    // This layout's binding must declare the title variable, or the first full bind throws.
    return R.layout.epoxy_layout_referrals_title_small_item;
  }

  @Override
  public ReferralsSubheaderItemBindingModel setTitle(String title) {
    // Called before the write, letting Epoxy reject changes to a model that is already added.
    onMutation();
    this.title = title;
    return this;
  }

  @Override
  public void onVisibilityChanged(
      float percentVisibleHeight, float percentVisibleWidth, int visibleHeight, int visibleWidth,
      DataBindingHolder object) {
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
  public boolean equals(Object o) {
    if (o == this) return true;
    // instanceof keeps a header model with the same title from ever equalling this one.
    if (!(o instanceof ReferralsSubheaderItemBindingModel)) return false;
    if (!super.equals(o)) return false;
    ReferralsSubheaderItemBindingModel that = (ReferralsSubheaderItemBindingModel) o;
    // Presence only: a new lambda in place of an old one leaves models equal and the row is not
    // rebound.
    if ((onModelBoundListener == null) != (that.onModelBoundListener == null)) return false;
    if ((onModelUnboundListener == null) != (that.onModelUnboundListener == null)) return false;
    if ((onModelVisibilityStateChangedListener == null) != (that.onModelVisibilityStateChangedListener == null)) return false;
    if ((onModelVisibilityChangedListener == null) != (that.onModelVisibilityChangedListener == null)) return false;
    if (title != null ? !title.equals(that.title) : that.title != null) return false;
    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // 1 per set listener mirrors equals, keeping equal models at equal hashes.
    result = 31 * result + (onModelBoundListener != null ? 1 : 0);
    result = 31 * result + (onModelUnboundListener != null ? 1 : 0);
    result = 31 * result + (onModelVisibilityStateChangedListener != null ? 1 : 0);
    result = 31 * result + (onModelVisibilityChangedListener != null ? 1 : 0);
    result = 31 * result + (title != null ? title.hashCode() : 0);
    return result;
  }

  @Override
  protected void setDataBindingVariables(ViewDataBinding binding) {
    // The numbers are the layout's data binding variable ids.
    if (!binding.setVariable(18, title)) {
      // setVariable answers false when the layout has no such variable; throwing makes a
      // mismatched layout fail at bind time.
      throw new IllegalStateException("The attribute title was defined in your data binding model (com.airbnb.epoxy.DataBindingEpoxyModel) but a data variable of that name was not found in the layout.");
    }
  }

  @Override
  protected void setDataBindingVariables(ViewDataBinding binding, EpoxyModel<?> previousModel) {
    // With a null or differently typed previous model there is nothing to diff against, so the
    // full bind runs.
    if (!(previousModel instanceof ReferralsSubheaderItemBindingModel)) {
      setDataBindingVariables(binding);
      return;
    }
    ReferralsSubheaderItemBindingModel that = (ReferralsSubheaderItemBindingModel) previousModel;
    // Title is set again only when it differs, e.g. "A" to "B"; equal titles skip the binding
    // call.
    if (title != null ? !title.equals(that.title) : that.title != null) {
      binding.setVariable(18, title);
    }
  }

  @Override
  public String toString() {
    return "ReferralsSubheaderItemBindingModel_{"
        + "title=" + title
        + "}"
        + super.toString();
  }

  @Override
  public void unbind(DataBindingHolder holder) {
    super.unbind(holder);
    if (onModelUnboundListener != null) {
      onModelUnboundListener.onModelUnbound(this, holder);
    }
  }

  @Override
  public void handlePostBind(DataBindingHolder object, int position) {
    if (onModelBoundListener != null) {
      // Listener first, then the check: a listener that changes the model makes the bind fail with
      // this message.
      onModelBoundListener.onModelBound(this, object, position);
    }
    validateStateHasNotChangedSinceAdded("The model was changed during the bind call.", position);
  }
}
