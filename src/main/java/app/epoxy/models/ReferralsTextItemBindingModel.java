/*
 * Describes a plain text row of the referrals list: one string bound into
 * epoxy_layout_referrals_text_item through data binding. Callers set the text and id by chaining,
 * then call addTo on a controller, which records the model's hash. That hash is compared again
 * before and after each bind, so the text must not change once the model is added. On rebinding a
 * view that last showed a model of this class, the text is written only if it differs.
 */
package app.epoxy.models;

import androidx.databinding.ViewDataBinding;

import com.airbnb.epoxy.OnModelBoundListener;
import com.airbnb.epoxy.OnModelUnboundListener;
import com.airbnb.epoxy.OnModelVisibilityChangedListener;
import com.airbnb.epoxy.OnModelVisibilityStateChangedListener;
import com.dalratro.dalratro.R;

public class ReferralsTextItemBindingModel extends com.airbnb.epoxy.DataBindingEpoxyModel implements com.airbnb.epoxy.GeneratedModel<com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder>, ReferralsTextItemViewBuilder {
  /**
   * Optional post-bind callback. Only its presence counts in equals and hashCode.
   */
  private OnModelBoundListener<ReferralsTextItemBindingModel, com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder> bindListener;

  private OnModelUnboundListener<ReferralsTextItemBindingModel, com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder> unbindListener;

  private OnModelVisibilityStateChangedListener<ReferralsTextItemBindingModel, com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder> visibilityStateChangedListener;

  private OnModelVisibilityChangedListener<ReferralsTextItemBindingModel, com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder> visibilityChangedListener;

  /**
   * The only displayed value. Null is allowed, and two nulls count as equal.
   */
  private String text;

  /**
   * Full bind: setVariable returns false when the layout has no variable with this id, which is
   * turned into an IllegalStateException.
   */
  @Override
  protected void setDataBindingVariables(ViewDataBinding dataBinding) {
    // 17 is the layout's data binding variable id for the text.
    if (!dataBinding.setVariable(17, text)) {
      throw new IllegalStateException("The attribute text was defined in your data binding model (com.airbnb.epoxy.DataBindingEpoxyModel) but a data variable of that name was not found in the layout.");
    }
  }

  /**
   * Partial bind against the model last bound to this view. A model of another type gets a full
   * bind. Otherwise the text is written only when it changed: "Earn" to "Earn" writes nothing,
   * while "Earn" to null writes null.
   */
  @Override
  protected void setDataBindingVariables(ViewDataBinding dataBinding, com.airbnb.epoxy.EpoxyModel previousModel) {
    if (!(previousModel instanceof ReferralsTextItemBindingModel)) {
      setDataBindingVariables(dataBinding);
      return;
    }
    ReferralsTextItemBindingModel that = (ReferralsTextItemBindingModel) previousModel;
    if (text != null ? !text.equals(that.text) : that.text != null) {
      dataBinding.setVariable(17, text);
    }
  }

  @Override
  protected int getDefaultLayout() {
    return R.layout.epoxy_layout_referrals_text_item;
  }

  /**
   * onMutation lets Epoxy reject the change after the model is added, which keeps the recorded
   * hash valid.
   */
  @Override
  public ReferralsTextItemBindingModel setText(String text) {
    onMutation();
    this.text = text;
    return this;
  }

  /**
   * Runs the bind listener if one is set, then rechecks the hash so that any change made during
   * binding is reported.
   */
  @Override
  public void handlePostBind(com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder holder, int position) {
    OnModelBoundListener<ReferralsTextItemBindingModel, com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder> listener = bindListener;
    if (listener != null) {
      listener.onModelBound(this, holder, position);
    }
    validateStateHasNotChangedSinceAdded("The model was changed during the bind call.", position);
  }

  /**
   * Throws before binding if the hash no longer matches the value recorded in addTo.
   */
  @Override
  public void handlePreBind(com.airbnb.epoxy.EpoxyViewHolder previouslyBoundModel, com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder holder,
      int position) {
    validateStateHasNotChangedSinceAdded("The model was changed between being added to the controller and being bound.", position);
  }

  /**
   * Both id overloads store the id in the base model and return this class for chaining.
   */
  @Override
  public ReferralsTextItemBindingModel id(long id) {
    super.id(id);
    return this;
  }

  @Override
  public ReferralsTextItemBindingModel id(CharSequence key) {
    super.id(key);
    return this;
  }

  /**
   * Equal means the base comparison passes, the four listeners agree on presence, and the texts
   * match with null equal to null. Epoxy's diff uses this to skip unchanged rows.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ReferralsTextItemBindingModel)) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    ReferralsTextItemBindingModel that = (ReferralsTextItemBindingModel) o;
    if ((bindListener == null) != (that.bindListener == null)) {
      return false;
    }
    if ((unbindListener == null) != (that.unbindListener == null)) {
      return false;
    }
    if ((visibilityStateChangedListener == null) != (that.visibilityStateChangedListener == null)) {
      return false;
    }
    if ((visibilityChangedListener == null) != (that.visibilityChangedListener == null)) {
      return false;
    }
    if (text != null ? !text.equals(that.text) : that.text != null) {
      return false;
    }
    return true;
  }

  /**
   * Uses the same fields as equals. With every field null the result is super.hashCode() times 31
   * to the fifth power, wrapping on int overflow.
   */
  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (bindListener != null ? 1 : 0);
    result = 31 * result + (unbindListener != null ? 1 : 0);
    result = 31 * result + (visibilityStateChangedListener != null ? 1 : 0);
    result = 31 * result + (visibilityChangedListener != null ? 1 : 0);
    result = 31 * result + (text != null ? text.hashCode() : 0);
    return result;
  }

  /**
   * Prints the text, then the base model's description. The listeners are omitted.
   */
  @Override
  public String toString() {
    return "ReferralsTextItemBindingModel_{"
        + "text=" + text
        + "}"
        + super.toString();
  }

  /**
   * Adds to the controller, then records the hash that handlePreBind and handlePostBind compare
   * against.
   */
  @Override
  public void addTo(com.airbnb.epoxy.EpoxyController holder) {
    super.addTo(holder);
    addWithDebugValidation(holder);
  }

  /**
   * The base class unbinds the holder first, then the unbind listener is told.
   */
  @Override
  public void unbind(com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder holder) {
    super.unbind(holder);
    OnModelUnboundListener<ReferralsTextItemBindingModel, com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder> listener = unbindListener;
    if (listener != null) {
      listener.onModelUnbound(this, holder);
    }
  }

  /**
   * The listener is told of the new state before the base class handles it.
   */
  @Override
  public void onVisibilityStateChanged(int visibilityState,
      com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder object) {
    OnModelVisibilityStateChangedListener<ReferralsTextItemBindingModel, com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder> listener = visibilityStateChangedListener;
    if (listener != null) {
      listener.onVisibilityStateChanged(this, object, visibilityState);
    }
    super.onVisibilityStateChanged(visibilityState, object);
  }

  /**
   * The percentages and indices reach the listener unchanged, then the base model.
   */
  @Override
  public void onVisibilityChanged(float percentVisibleHeight, float percentVisibleWidth, int viewIndex,
      int viewIndex2, com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder object) {
    OnModelVisibilityChangedListener<ReferralsTextItemBindingModel, com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder> listener = visibilityChangedListener;
    if (listener != null) {
      listener.onVisibilityChanged(this, object, percentVisibleHeight, percentVisibleWidth, viewIndex, viewIndex2);
    }
    super.onVisibilityChanged(percentVisibleHeight, percentVisibleWidth, viewIndex, viewIndex2, object);
  }
}
