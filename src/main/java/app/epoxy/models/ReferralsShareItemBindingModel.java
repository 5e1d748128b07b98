/*
 * Describes the share row of the referrals list: a url string and a click listener written into
 * epoxy_layout_referrals_share_item through data binding. Callers chain setUrl, setOnClick and id,
 * then call addTo on a controller. The hash recorded there is rechecked before and after each
 * bind, so the model must not change afterward. When Epoxy rebinds a view that last showed a model
 * of this class, only a changed url or a change in listener presence is written.
 */
package app.epoxy.models;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.airbnb.epoxy.OnModelBoundListener;
import com.airbnb.epoxy.OnModelUnboundListener;
import com.airbnb.epoxy.OnModelVisibilityChangedListener;
import com.airbnb.epoxy.OnModelVisibilityStateChangedListener;
import com.dalratro.dalratro.R;

public class ReferralsShareItemBindingModel extends com.airbnb.epoxy.DataBindingEpoxyModel implements com.airbnb.epoxy.GeneratedModel<com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder>, ReferralsShareItemViewBuilder {
  /**
   * Optional post-bind callback. Only whether it is set counts in equals and hashCode.
   */
  private OnModelBoundListener<ReferralsShareItemBindingModel, com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder> bindListener;

  private OnModelUnboundListener<ReferralsShareItemBindingModel, com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder> unbindListener;

  private OnModelVisibilityStateChangedListener<ReferralsShareItemBindingModel, com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder> visibilityStateChangedListener;

  private OnModelVisibilityChangedListener<ReferralsShareItemBindingModel, com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder> visibilityChangedListener;

  private String url;

  /**
   * Compared by presence only, so swapping one non-null listener for another is not a change and
   * does not rebind variable 11.
   */
  private View.OnClickListener onClick;

  /**
   * Full bind: writes both variables and throws IllegalStateException as soon as setVariable
   * returns false, which means the layout lacks that id. A failing url stops the listener from
   * being written.
   */
  @Override
  protected void setDataBindingVariables(ViewDataBinding dataBinding) {
    // The numbers are the layout's data binding variable ids.
    if (!dataBinding.setVariable(19, url)) {
      throw new IllegalStateException("The attribute url was defined in your data binding model (com.airbnb.epoxy.DataBindingEpoxyModel) but a data variable of that name was not found in the layout.");
    }
    if (!dataBinding.setVariable(11, onClick)) {
      throw new IllegalStateException("The attribute onClick was defined in your data binding model (com.airbnb.epoxy.DataBindingEpoxyModel) but a data variable of that name was not found in the layout.");
    }
  }

  /**
   * Partial bind against the model last bound to this view. A different model type triggers a full
   * bind. Otherwise the url is written only when it differs, with null equal to null: for example,
   * "a" to "a" writes nothing, while null to "a" writes variable 19.
   */
  @Override
  protected void setDataBindingVariables(ViewDataBinding dataBinding, com.airbnb.epoxy.EpoxyModel previousModel) {
    if (!(previousModel instanceof ReferralsShareItemBindingModel)) {
      setDataBindingVariables(dataBinding);
      return;
    }
    ReferralsShareItemBindingModel that = (ReferralsShareItemBindingModel) previousModel;
    if (url != null ? !url.equals(that.url) : that.url != null) {
      dataBinding.setVariable(19, url);
    }
    if ((onClick == null) != (that.onClick == null)) {
      dataBinding.setVariable(11, onClick);
    }
  }

  @Override
  protected int getDefaultLayout() {
    return R.layout.epoxy_layout_referrals_share_item;
  }

  /**
   * onMutation lets Epoxy refuse the change once the model has been added to a controller. This
   * keeps the hash checked at bind time accurate.
   */
  @Override
  public ReferralsShareItemBindingModel setUrl(String url) {
    onMutation();
    this.url = url;
    return this;
  }

  @Override
  public ReferralsShareItemBindingModel setOnClick(View.OnClickListener onClick) {
    onMutation();
    this.onClick = onClick;
    return this;
  }

  /**
   * Calls the bind listener if one is set, then rechecks the hash from addTo, so changes made
   * during binding raise an error with this message.
   */
  @Override
  public void handlePostBind(com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder holder, int position) {
    OnModelBoundListener<ReferralsShareItemBindingModel, com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder> listener = bindListener;
    if (listener != null) {
      listener.onModelBound(this, holder, position);
    }
    validateStateHasNotChangedSinceAdded("The model was changed during the bind call.", position);
  }

  /**
   * Fails before binding if the model's hash differs from the one recorded when it was added.
   */
  @Override
  public void handlePreBind(com.airbnb.epoxy.EpoxyViewHolder previouslyBoundModel, com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder holder,
      int position) {
    validateStateHasNotChangedSinceAdded("The model was changed between being added to the controller and being bound.", position);
  }

  /**
   * The id overloads store the id in the base model and return this class for chaining.
   */
  @Override
  public ReferralsShareItemBindingModel id(long id) {
    super.id(id);
    return this;
  }

  @Override
  public ReferralsShareItemBindingModel id(CharSequence key) {
    super.id(key);
    return this;
  }

  /**
   * Equal means the base comparison passes, the four listeners agree on presence, the urls match
   * with null equal to null, and onClick agrees on presence. Epoxy uses this to skip rebinding
   * unchanged rows.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ReferralsShareItemBindingModel)) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    ReferralsShareItemBindingModel that = (ReferralsShareItemBindingModel) o;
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
    if (url != null ? !url.equals(that.url) : that.url != null) {
      return false;
    }
    if ((onClick == null) != (that.onClick == null)) {
      return false;
    }
    return true;
  }

  /**
   * Follows the same fields as equals. With every field null the result is super.hashCode() times
   * 31 to the sixth power, wrapping on overflow.
   */
  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (bindListener != null ? 1 : 0);
    result = 31 * result + (unbindListener != null ? 1 : 0);
    result = 31 * result + (visibilityStateChangedListener != null ? 1 : 0);
    result = 31 * result + (visibilityChangedListener != null ? 1 : 0);
    result = 31 * result + (url != null ? url.hashCode() : 0);
    result = 31 * result + (onClick != null ? 1 : 0);
    return result;
  }

  /**
   * Prints the url and listener, then the base model's text.
   */
  @Override
  public String toString() {
    return "ReferralsShareItemBindingModel_{"
        + "url=" + url
        + ", " + "onClick=" + onClick
        + "}"
        + super.toString();
  }

  /**
   * Adds to the controller, then records the hash used by the bind checks.
   */
  @Override
  public void addTo(com.airbnb.epoxy.EpoxyController holder) {
    super.addTo(holder);
    addWithDebugValidation(holder);
  }

  /**
   * The base unbind runs before the unbind listener is told.
   */
  @Override
  public void unbind(com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder holder) {
    super.unbind(holder);
    OnModelUnboundListener<ReferralsShareItemBindingModel, com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder> listener = unbindListener;
    if (listener != null) {
      listener.onModelUnbound(this, holder);
    }
  }

  /**
   * The listener receives the state before the base class handles it.
   */
  @Override
  public void onVisibilityStateChanged(int visibilityState,
      com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder object) {
    OnModelVisibilityStateChangedListener<ReferralsShareItemBindingModel, com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder> listener = visibilityStateChangedListener;
    if (listener != null) {
      listener.onVisibilityStateChanged(this, object, visibilityState);
    }
    super.onVisibilityStateChanged(visibilityState, object);
  }

  /**
   * The visibility percentages and view indices are forwarded unchanged to the listener, then to
   * the base model.
   */
  @Override
  public void onVisibilityChanged(float percentVisibleHeight, float percentVisibleWidth, int viewIndex,
      int viewIndex2, com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder object) {
    OnModelVisibilityChangedListener<ReferralsShareItemBindingModel, com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder> listener = visibilityChangedListener;
    if (listener != null) {
      listener.onVisibilityChanged(this, object, percentVisibleHeight, percentVisibleWidth, viewIndex, viewIndex2);
    }
    super.onVisibilityChanged(percentVisibleHeight, percentVisibleWidth, viewIndex, viewIndex2, object);
  }
}
