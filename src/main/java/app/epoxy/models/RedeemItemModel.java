/*
 * Holds two strings for an Epoxy list row drawn through data binding, and writes them into the
 * row's binding when the row is bound. Setters call onMutation before storing a value. addTo then
 * registers the model with a controller, and the pre-bind and post-bind hooks check that the
 * model's state has not changed since it was added. Setters therefore belong before addTo, not
 * after it. On a rebind, the two-argument setDataBindingVariables writes only the strings that
 * differ from the previous model of this class, using the same null-aware comparison that equals
 * and hashCode use.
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
 * Implements ProfileTextItemModelBuilder, so callers that set a title fill message and callers
 * that set a subtitle fill item.
 */
public class RedeemItemModel
    extends DataBindingEpoxyModel
    implements GeneratedModel<DataBindingEpoxyModel.DataBindingHolder>,
        ProfileTextItemModelBuilder {
  /**
   * Listener slots that take part in equals and hashCode only by whether each is set, never by
   * which instance it holds.
   */
  private OnModelBoundListener<RedeemItemModel, DataBindingHolder> onModelBoundListener;
  private OnModelUnboundListener<RedeemItemModel, DataBindingHolder> onModelUnboundListener;
  private OnModelVisibilityStateChangedListener<RedeemItemModel, DataBindingHolder> onVisibilityStateChangedListener;
  private OnModelVisibilityChangedListener<RedeemItemModel, DataBindingHolder> onVisibilityChangedListener;
  /**
   * Written by setSubtitle and bound to layout variable 7.
   */
  private String item;
  /**
   * Written by setTitle and bound to layout variable 10.
   */
  private String message;

  @Override
  public RedeemItemModel setSubtitle(String item) {
    // onMutation runs before the field is overwritten, so Epoxy can refuse a change made after the
    // model was added to a controller.
    onMutation();
    this.item = item;
    return this;
  }

  @Override
  public RedeemItemModel setTitle(String message) {
    onMutation();
    this.message = message;
    return this;
  }

  @Override
  public void onVisibilityChanged(float percentVisibleHeight, float percentVisibleWidth,
                                 int visibleTopEdge, int visibleBottomEdge, DataBindingHolder object) {
    if (onVisibilityChangedListener != null) {
      // The caller's listener is notified before the base class handles the same visibility event.
      onVisibilityChangedListener.onVisibilityChanged(this, object, percentVisibleHeight, percentVisibleWidth, visibleTopEdge, visibleBottomEdge);
    }
    super.onVisibilityChanged(percentVisibleHeight, percentVisibleWidth, visibleTopEdge, visibleBottomEdge, object);
  }

  @Override
  public void addTo(EpoxyController controller) {
    super.addTo(controller);
    // Registering through addWithDebugValidation gives handlePreBind and handlePostBind a
    // reference state to compare against later.
    addWithDebugValidation(controller);
  }

  @Override
  public void onVisibilityStateChanged(int visibilityState, DataBindingHolder object) {
    if (onVisibilityStateChangedListener != null) {
      onVisibilityStateChangedListener.onVisibilityStateChanged(this, object, visibilityState);
    }
    super.onVisibilityStateChanged(visibilityState, object);
  }

  @Override
  @SuppressWarnings("unchecked")
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof RedeemItemModel)) return false;
    if (!super.equals(o)) return false;
    RedeemItemModel that = (RedeemItemModel) o;
    // Only presence is compared here, so two models holding different non-null bound listeners
    // still pass this step.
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
    // Null-aware comparison: two nulls match, null against a non-null value does not, and
    // otherwise String.equals decides.
    if (item != null ? !item.equals(that.item) : that.item != null) {
      return false;
    }
    if (message != null ? !message.equals(that.message) : that.message != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Each part is folded in as 31 * result + part, with a set listener contributing 1 and a null
    // string 0. Example: a super hash of 1, no listeners, a null item and a message of "a" give
    // 31^6 + 97 = 887503778. Larger values wrap on int overflow.
    int result = super.hashCode();
    result = 31 * result + (onModelBoundListener != null ? 1 : 0);
    result = 31 * result + (onModelUnboundListener != null ? 1 : 0);
    result = 31 * result + (onVisibilityStateChangedListener != null ? 1 : 0);
    result = 31 * result + (onVisibilityChangedListener != null ? 1 : 0);
    result = 31 * result + (item != null ? item.hashCode() : 0);
    result = 31 * result + (message != null ? message.hashCode() : 0);
    return result;
  }

  @Override
  protected void setDataBindingVariables(ViewDataBinding binding) {
    // setVariable returns false when the layout has no variable with that id, so a full bind fails
    // fast if the layout lacks item or message.
    if (!binding.setVariable(7, item)) {
      throw new IllegalStateException("The attribute item was defined in your data binding model (com.airbnb.epoxy.DataBindingEpoxyModel) but a data variable of that name was not found in the layout.");
    }
    if (!binding.setVariable(10, message)) {
      throw new IllegalStateException("The attribute message was defined in your data binding model (com.airbnb.epoxy.DataBindingEpoxyModel) but a data variable of that name was not found in the layout.");
    }
  }


  @Override
  protected void setDataBindingVariables(ViewDataBinding binding, EpoxyModel previousModel) {
    // A previous model of another class gives nothing to diff against, so every variable is
    // written through the full path.
    if (!(previousModel instanceof RedeemItemModel)) {
      setDataBindingVariables(binding);
      return;
    }
    RedeemItemModel that = (RedeemItemModel) previousModel;
    // Only strings that changed are written again. Unlike the full bind, a false return from
    // setVariable is ignored on this path.
    if (item != null ? !item.equals(that.item) : that.item != null) {
      binding.setVariable(7, this.item);
    }
    if (message != null ? !message.equals(that.message) : that.message != null) {
      binding.setVariable(10, this.message);
    }
  }

  @Override
  public String toString() {
    return "RedeemItemBindingModel_{"
        + "item=" + item
        + ", message=" + message
        + "}" + super.toString();
  }

  @Override
  public void unbind(DataBindingHolder holder) {
    // The base class unbinds first, and only then is the unbound listener told.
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
    // The check runs after the bound listener, so it also catches state changes made inside that
    // listener.
    validateStateHasNotChangedSinceAdded("The model was changed during the bind call.", position);
  }
  @Override
  public void handlePreBind(final EpoxyViewHolder holder, DataBindingHolder dataBindingHolder, final int position) {
    // Catches changes made between addTo and the start of binding.
    validateStateHasNotChangedSinceAdded("The model was changed between being added to the controller and being bound.", position);
  }

  @Override
  public RedeemItemModel id(long id) {
    // Both id overrides narrow the return type so that chained calls keep this class's setters in
    // reach.
    super.id(id);
    return this;
  }

  @Override
  public RedeemItemModel id(CharSequence key) {
    super.id(key);
    return this;
  }

  @Override
  protected int getDefaultLayout() {
    // Epoxy inflates this layout unless a different one is set on the model.
    return R.layout.epoxy_layout_redeem_item;
  }
}
