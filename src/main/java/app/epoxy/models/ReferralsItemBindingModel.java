/*
 * Describes one row of a referrals list for an Epoxy RecyclerView: seven display values plus a
 * click listener, written into the epoxy_layout_referrals_item data binding layout. A caller
 * chains the setters and id to fill the model, then calls addTo to place it in a controller. From
 * then on the model must stay unchanged, because the pre-bind and post-bind hooks compare its
 * current hash with the one recorded at add time. When Epoxy rebinds a view, it passes the
 * previously bound model so that only values that differ are written. equals and hashCode define
 * what counts as a difference.
 */
package app.epoxy.models;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.airbnb.epoxy.OnModelBoundListener;
import com.airbnb.epoxy.OnModelUnboundListener;
import com.airbnb.epoxy.OnModelVisibilityChangedListener;
import com.airbnb.epoxy.OnModelVisibilityStateChangedListener;
import com.dalratro.dalratro.R;

public class ReferralsItemBindingModel extends com.airbnb.epoxy.DataBindingEpoxyModel implements com.airbnb.epoxy.GeneratedModel<com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder>, ActionItemModelBuilder {
  /**
   * Optional callback run after each bind with the holder and adapter position. Only whether it is
   * set, not which object it is, counts in equals and hashCode.
   */
  private OnModelBoundListener<ReferralsItemBindingModel, com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder> bindListener;

  /**
   * Optional callback run after the base class unbinds the holder. Like the other listeners, only
   * its presence affects equality and the hash.
   */
  private OnModelUnboundListener<ReferralsItemBindingModel, com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder> unbindListener;

  private OnModelVisibilityStateChangedListener<ReferralsItemBindingModel, com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder> visibilityStateChangedListener;

  private OnModelVisibilityChangedListener<ReferralsItemBindingModel, com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder> visibilityChangedListener;

  private Boolean addSpacer;

  private String title;

  private String message;

  private String subtitle;

  private Boolean addChevron;

  private Integer cellType;

  private Boolean isActive;

  /**
   * Compared only by null versus non-null in equals, hashCode and the partial bind. Replacing one
   * non-null listener with another therefore does not count as a change and does not rebind
   * variable 11.
   */
  private View.OnClickListener onClick;

  /**
   * Full bind, used when there is no usable previous model. ViewDataBinding.setVariable returns
   * false for an id the layout does not declare, so the first missing variable raises
   * IllegalStateException and the remaining values are not written. Null values are passed through
   * as they are.
   */
  @Override
  protected void setDataBindingVariables(ViewDataBinding dataBinding) {
    // The numbers are the layout's data binding variable ids.
    if (!dataBinding.setVariable(2, addSpacer)) {
      throw new IllegalStateException("The attribute addSpacer was defined in your data binding model (com.airbnb.epoxy.DataBindingEpoxyModel) but a data variable of that name was not found in the layout.");
    }
    if (!dataBinding.setVariable(18, title)) {
      throw new IllegalStateException("The attribute title was defined in your data binding model (com.airbnb.epoxy.DataBindingEpoxyModel) but a data variable of that name was not found in the layout.");
    }
    if (!dataBinding.setVariable(10, message)) {
      throw new IllegalStateException("The attribute message was defined in your data binding model (com.airbnb.epoxy.DataBindingEpoxyModel) but a data variable of that name was not found in the layout.");
    }
    if (!dataBinding.setVariable(15, subtitle)) {
      throw new IllegalStateException("The attribute subtitle was defined in your data binding model (com.airbnb.epoxy.DataBindingEpoxyModel) but a data variable of that name was not found in the layout.");
    }
    if (!dataBinding.setVariable(1, addChevron)) {
      throw new IllegalStateException("The attribute addChevron was defined in your data binding model (com.airbnb.epoxy.DataBindingEpoxyModel) but a data variable of that name was not found in the layout.");
    }
    if (!dataBinding.setVariable(3, cellType)) {
      throw new IllegalStateException("The attribute cellType was defined in your data binding model (com.airbnb.epoxy.DataBindingEpoxyModel) but a data variable of that name was not found in the layout.");
    }
    if (!dataBinding.setVariable(6, isActive)) {
      throw new IllegalStateException("The attribute isActive was defined in your data binding model (com.airbnb.epoxy.DataBindingEpoxyModel) but a data variable of that name was not found in the layout.");
    }
    if (!dataBinding.setVariable(11, onClick)) {
      throw new IllegalStateException("The attribute onClick was defined in your data binding model (com.airbnb.epoxy.DataBindingEpoxyModel) but a data variable of that name was not found in the layout.");
    }
  }

  /**
   * Partial bind: Epoxy passes the model that was last bound to this view. Each value is written
   * only if it differs, and two nulls count as equal. Example: previous title "Invite" and
   * subtitle null, current title "Invite" and subtitle "2 joined", so only variable 15 is set.
   * Return values of setVariable are not checked on this path.
   */
  @Override
  protected void setDataBindingVariables(ViewDataBinding dataBinding, com.airbnb.epoxy.EpoxyModel previousModel) {
    // A previous model of another type cannot be compared field by field, so every variable is
    // written.
    if (!(previousModel instanceof ReferralsItemBindingModel)) {
      setDataBindingVariables(dataBinding);
      return;
    }
    ReferralsItemBindingModel that = (ReferralsItemBindingModel) previousModel;
    if (addSpacer != null ? !addSpacer.equals(that.addSpacer) : that.addSpacer != null) {
      dataBinding.setVariable(2, addSpacer);
    }
    if (title != null ? !title.equals(that.title) : that.title != null) {
      dataBinding.setVariable(18, title);
    }
    if (message != null ? !message.equals(that.message) : that.message != null) {
      dataBinding.setVariable(10, message);
    }
    if (subtitle != null ? !subtitle.equals(that.subtitle) : that.subtitle != null) {
      dataBinding.setVariable(15, subtitle);
    }
    if (addChevron != null ? !addChevron.equals(that.addChevron) : that.addChevron != null) {
      dataBinding.setVariable(1, addChevron);
    }
    if (cellType != null ? !cellType.equals(that.cellType) : that.cellType != null) {
      dataBinding.setVariable(3, cellType);
    }
    if (isActive != null ? !isActive.equals(that.isActive) : that.isActive != null) {
      dataBinding.setVariable(6, isActive);
    }
    // Only gaining or losing a listener rebinds variable 11. A swap between two non-null listeners
    // is skipped.
    if ((onClick == null) != (that.onClick == null)) {
      dataBinding.setVariable(11, onClick);
    }
  }

  /**
   * Layout inflated for this model unless a different layout is set on it through the base class.
   */
  @Override
  protected int getDefaultLayout() {
    return R.layout.epoxy_layout_referrals_item;
  }

  /**
   * Setter names differ from the fields they store: setLoading stores addSpacer, setLabel message,
   * setHint subtitle, setIconRes cellType and setEnabled isActive. Every setter calls onMutation() before
   * assigning.
   */
  @Override
  public ReferralsItemBindingModel setLoading(Boolean addSpacer) {
    // onMutation lets Epoxy reject the change once the model has been added to a controller, which
    // keeps the hash recorded in addTo valid for the bind checks.
    onMutation();
    this.addSpacer = addSpacer;
    return this;
  }

  @Override
  public ReferralsItemBindingModel setLabel(String message) {
    onMutation();
    this.message = message;
    return this;
  }

  @Override
  public ReferralsItemBindingModel setHint(String subtitle) {
    onMutation();
    this.subtitle = subtitle;
    return this;
  }

  @Override
  public ReferralsItemBindingModel setIconRes(Integer cellType) {
    onMutation();
    this.cellType = cellType;
    return this;
  }

  @Override
  public ReferralsItemBindingModel setEnabled(Boolean isActive) {
    onMutation();
    this.isActive = isActive;
    return this;
  }

  @Override
  public ReferralsItemBindingModel setOnClick(View.OnClickListener onClick) {
    onMutation();
    this.onClick = onClick;
    return this;
  }

  @Override
  public ReferralsItemBindingModel setTitle(String title) {
    onMutation();
    this.title = title;
    return this;
  }

  /**
   * Runs the bind listener, if one is set, and then rechecks the hash recorded at add time. Any
   * change made while binding, including by the listener, is reported with this message.
   */
  @Override
  public void handlePostBind(com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder holder, int position) {
    OnModelBoundListener<ReferralsItemBindingModel, com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder> listener = bindListener;
    if (listener != null) {
      listener.onModelBound(this, holder, position);
    }
    validateStateHasNotChangedSinceAdded("The model was changed during the bind call.", position);
  }

  /**
   * Runs before binding and fails if the hash changed between addTo and now. The diff Epoxy
   * computed from the added model would otherwise not match what gets drawn.
   */
  @Override
  public void handlePreBind(com.airbnb.epoxy.EpoxyViewHolder previouslyBoundModel, com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder holder,
      int position) {
    validateStateHasNotChangedSinceAdded("The model was changed between being added to the controller and being bound.", position);
  }

  /**
   * Both id overloads store the id in the base model and narrow the return type, so chained
   * builder calls keep this class.
   */
  @Override
  public ReferralsItemBindingModel id(long id) {
    super.id(id);
    return this;
  }

  @Override
  public ReferralsItemBindingModel id(CharSequence key) {
    super.id(key);
    return this;
  }

  /**
   * Equal means the base comparison passes, each listener agrees on presence, each of the seven
   * values matches with null equal to null, and onClick agrees on presence. Epoxy's diffing relies
   * on this to decide whether a row needs rebinding, so a new bound field must be added here and
   * in hashCode.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ReferralsItemBindingModel)) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    ReferralsItemBindingModel that = (ReferralsItemBindingModel) o;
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
    if (addSpacer != null ? !addSpacer.equals(that.addSpacer) : that.addSpacer != null) {
      return false;
    }
    if (title != null ? !title.equals(that.title) : that.title != null) {
      return false;
    }
    if (message != null ? !message.equals(that.message) : that.message != null) {
      return false;
    }
    if (subtitle != null ? !subtitle.equals(that.subtitle) : that.subtitle != null) {
      return false;
    }
    if (addChevron != null ? !addChevron.equals(that.addChevron) : that.addChevron != null) {
      return false;
    }
    if (cellType != null ? !cellType.equals(that.cellType) : that.cellType != null) {
      return false;
    }
    if (isActive != null ? !isActive.equals(that.isActive) : that.isActive != null) {
      return false;
    }
    if ((onClick == null) != (that.onClick == null)) {
      return false;
    }
    return true;
  }

  /**
   * Mirrors equals term by term, so equal models hash equally, and listeners contribute 1 or 0.
   * With every field null the result is super.hashCode() times 31 to the twelfth power, wrapping
   * on int overflow.
   */
  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (bindListener != null ? 1 : 0);
    result = 31 * result + (unbindListener != null ? 1 : 0);
    result = 31 * result + (visibilityStateChangedListener != null ? 1 : 0);
    result = 31 * result + (visibilityChangedListener != null ? 1 : 0);
    result = 31 * result + (addSpacer != null ? addSpacer.hashCode() : 0);
    result = 31 * result + (title != null ? title.hashCode() : 0);
    result = 31 * result + (message != null ? message.hashCode() : 0);
    result = 31 * result + (subtitle != null ? subtitle.hashCode() : 0);
    result = 31 * result + (addChevron != null ? addChevron.hashCode() : 0);
    result = 31 * result + (cellType != null ? cellType.hashCode() : 0);
    result = 31 * result + (isActive != null ? isActive.hashCode() : 0);
    result = 31 * result + (onClick != null ? 1 : 0);
    return result;
  }

  /**
   * Lists the bound values, then appends the base model's text. The four lifecycle listeners are
   * left out.
   */
  @Override
  public String toString() {
    return "ReferralsItemBindingModel_{"
        + "addSpacer=" + addSpacer
        + ", " + "title=" + title
        + ", " + "message=" + message
        + ", " + "subtitle=" + subtitle
        + ", " + "addChevron=" + addChevron
        + ", " + "cellType=" + cellType
        + ", " + "isActive=" + isActive
        + ", " + "onClick=" + onClick
        + "}"
        + super.toString();
  }

  /**
   * The base call places the model in the controller. addWithDebugValidation then records the
   * model's hash, which handlePreBind and handlePostBind compare against.
   */
  @Override
  public void addTo(com.airbnb.epoxy.EpoxyController holder) {
    super.addTo(holder);
    addWithDebugValidation(holder);
  }

  /**
   * The base class releases the binding first, and only then is the unbind listener told, so the
   * listener sees an already unbound holder.
   */
  @Override
  public void unbind(com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder holder) {
    super.unbind(holder);
    OnModelUnboundListener<ReferralsItemBindingModel, com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder> listener = unbindListener;
    if (listener != null) {
      listener.onModelUnbound(this, holder);
    }
  }

  /**
   * The listener is told before the base handling, with the model and holder first and the state
   * last.
   */
  @Override
  public void onVisibilityStateChanged(int visibilityState,
      com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder object) {
    OnModelVisibilityStateChangedListener<ReferralsItemBindingModel, com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder> listener = visibilityStateChangedListener;
    if (listener != null) {
      listener.onVisibilityStateChanged(this, object, visibilityState);
    }
    super.onVisibilityStateChanged(visibilityState, object);
  }

  /**
   * The visible percentages and view indices go unchanged first to the listener, if one is set,
   * and then to the base model.
   */
  @Override
  public void onVisibilityChanged(float percentVisibleHeight, float percentVisibleWidth, int viewIndex,
      int viewIndex2, com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder object) {
    OnModelVisibilityChangedListener<ReferralsItemBindingModel, com.airbnb.epoxy.DataBindingEpoxyModel.DataBindingHolder> listener = visibilityChangedListener;
    if (listener != null) {
      listener.onVisibilityChanged(this, object, percentVisibleHeight, percentVisibleWidth, viewIndex, viewIndex2);
    }
    super.onVisibilityChanged(percentVisibleHeight, percentVisibleWidth, viewIndex, viewIndex2, object);
  }
}
