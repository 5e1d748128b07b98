/*
 * Carries one message string for an Epoxy row drawn through data binding, and copies it into
 * layout variable 10 when the row is bound. setMessage calls onMutation before storing the value,
 * and addTo registers the model with debug validation. The pre-bind and post-bind hooks then
 * verify that nothing changed after registration, so the message must be set before addTo. When a
 * row is rebound from an earlier model of this class, the message is written again only if the
 * null-aware comparison used by equals and hashCode sees it as changed.
 */
package app.epoxy.models;

import androidx.databinding.ViewDataBinding;

import com.airbnb.epoxy.DataBindingEpoxyModel;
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
 * Supplies the RedeemMessageItemModelBuilder contract, so builder callers reach setMessage and
 * id(CharSequence) with chaining.
 */
public class RedeemMessageItemModel
    extends DataBindingEpoxyModel
    implements GeneratedModel<DataBindingEpoxyModel.DataBindingHolder>,
        RedeemMessageItemModelBuilder {
  /**
   * Listener slots that count in equals and hashCode only by whether they are null.
   */
  private OnModelBoundListener<RedeemMessageItemModel, DataBindingHolder> onModelBoundListener;
  private OnModelUnboundListener<RedeemMessageItemModel, DataBindingHolder> onModelUnboundListener;
  private OnModelVisibilityStateChangedListener<RedeemMessageItemModel, DataBindingHolder> onVisibilityStateChangedListener;
  private OnModelVisibilityChangedListener<RedeemMessageItemModel, DataBindingHolder> onVisibilityChangedListener;
  /**
   * Bound to layout variable 10 by both setDataBindingVariables overloads.
   */
  private String message;

  @Override
  public RedeemMessageItemModel setMessage(String message) {
    // onMutation precedes the write so that Epoxy can reject edits made once the model sits in a
    // controller.
    onMutation();
    this.message = message;
    return this;
  }

  @Override
  public void onVisibilityChanged(float percentVisibleHeight, float percentVisibleWidth,
                                 int visibleTopEdge, int visibleBottomEdge, DataBindingHolder object) {
    if (onVisibilityChangedListener != null) {
      // The caller's listener is notified before the base class handles the event.
      onVisibilityChangedListener.onVisibilityChanged(this, object, percentVisibleHeight, percentVisibleWidth, visibleTopEdge, visibleBottomEdge);
    }
    super.onVisibilityChanged(percentVisibleHeight, percentVisibleWidth, visibleTopEdge, visibleBottomEdge, object);
  }

  @Override
  public void onVisibilityStateChanged(int visibilityState, DataBindingHolder object) {
    if (onVisibilityStateChangedListener != null) {
      onVisibilityStateChangedListener.onVisibilityStateChanged(this, object, visibilityState);
    }
    super.onVisibilityStateChanged(visibilityState, object);
  }

  @Override
  public void addTo(EpoxyController controller) {
    super.addTo(controller);
    // addWithDebugValidation gives the later bind-time checks the state to compare against.
    addWithDebugValidation(controller);
  }

  @Override
  @SuppressWarnings("unchecked")
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof RedeemMessageItemModel)) return false;
    if (!super.equals(o)) return false;
    RedeemMessageItemModel that = (RedeemMessageItemModel) o;
    // Listeners match when both are null or both are set, whichever instances they are.
    if ((onModelBoundListener == null) != (that.onModelBoundListener == null)) {
      return false;
    }
    if ((onModelUnboundListener == null) != (that.onModelUnboundListener == null)) {
      return false;
    }
    if ((onVisibilityStateChangedListener == null) != (that.onVisibilityStateChangedListener == null)) {
      return false;
    }
    if ((onVisibilityChangedListener == null) != (that.onVisibilityChangedListener == null)) {
      return false;
    }
    // Two null messages are equal, null and non-null are not, and otherwise String.equals decides.
    if (message != null ? !message.equals(that.message) : that.message != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // result = 31 * result + part for each field. Example: a super hash of 2, no listeners and a
    // null message give 2 * 31^5 = 57258302. The same with message "a" gives 57258399.
    int result = super.hashCode();
    result = 31 * result + (onModelBoundListener != null ? 1 : 0);
    result = 31 * result + (onModelUnboundListener != null ? 1 : 0);
    result = 31 * result + (onVisibilityStateChangedListener != null ? 1 : 0);
    result = 31 * result + (onVisibilityChangedListener != null ? 1 : 0);
    result = 31 * result + (message != null ? message.hashCode() : 0);
    return result;
  }

  @Override
  protected void setDataBindingVariables(ViewDataBinding binding) {
    // A layout that declares no variable with id 10 makes setVariable return false, and the full
    // bind then throws.
    if (!binding.setVariable(10, message)) {
      throw new IllegalStateException("The attribute message was defined in your data binding model (com.airbnb.epoxy.DataBindingEpoxyModel) but a data variable of that name was not found in the layout.");
    }
  }


  @Override
  protected void setDataBindingVariables(ViewDataBinding binding, EpoxyModel previousModel) {
    // Without a previous model of this class there is nothing to diff against, so the full bind
    // runs.
    if (!(previousModel instanceof RedeemMessageItemModel)) {
      setDataBindingVariables(binding);
      return;
    }
    RedeemMessageItemModel that = (RedeemMessageItemModel) previousModel;
    // The message is written only when it differs from the previous one, and setVariable's result
    // is not checked here.
    if (message != null ? !message.equals(that.message) : that.message != null) {
      binding.setVariable(10, this.message);
    }
  }

  @Override
  public String toString() {
    return "RedeemMessageItemBindingModel_{"
        + "message=" + message
        + "}" + super.toString();
  }

  @Override
  public void unbind(DataBindingHolder holder) {
    // The base class unbinds first, and then the unbound listener is called.
    super.unbind(holder);
    if (onModelUnboundListener != null) {
      onModelUnboundListener.onModelUnbound(this, holder);
    }
  }

  @Override
  public void handlePostBind(final DataBindingHolder holder, int position) {
    if (onModelBoundListener != null) {
      onModelBoundListener.onModelBound(this, holder, position);
    }
    // Running the check after the bound listener means changes made inside the listener are caught
    // too.
    validateStateHasNotChangedSinceAdded("The model was changed during the bind call.", position);
  }
  @Override
  public void handlePreBind(final EpoxyViewHolder holder, DataBindingHolder dataBindingHolder, final int position) {
    // Catches changes made after addTo but before binding starts.
    validateStateHasNotChangedSinceAdded("The model was changed between being added to the controller and being bound.", position);
  }

  @Override
  public RedeemMessageItemModel id(long id) {
    // Returning this class keeps chained calls typed for its own setters.
    super.id(id);
    return this;
  }

  @Override
  public RedeemMessageItemModel id(CharSequence key) {
    super.id(key);
    return this;
  }

  @Override
  protected int getDefaultLayout() {
    // Epoxy inflates this layout unless the model is given a different one.
    return R.layout.epoxy_layout_redeem_message_item;
  }
}
