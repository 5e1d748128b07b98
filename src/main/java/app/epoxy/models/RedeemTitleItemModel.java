/*
 * Stores a single title string for an Epoxy row drawn through data binding, and writes it into
 * layout variable 18 during bind. setTitle calls onMutation before assigning the value, and addTo
 * registers the model with debug validation. handlePreBind and handlePostBind then check that the
 * state still matches what was recorded at registration, so the title has to be set before addTo.
 * On a rebind from an earlier model of this class, the title is pushed again only if the
 * null-aware comparison shared with equals and hashCode sees a change.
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
 * Implements RedeemTitleItemModelBuilder, so callers holding the builder type can chain id and
 * setTitle.
 */
public class RedeemTitleItemModel
    extends DataBindingEpoxyModel
    implements GeneratedModel<DataBindingEpoxyModel.DataBindingHolder>,
        RedeemTitleItemModelBuilder {
  /**
   * Listener slots compared in equals and hashCode only by whether each is set.
   */
  private OnModelBoundListener<RedeemTitleItemModel, DataBindingHolder> onModelBoundListener;
  private OnModelUnboundListener<RedeemTitleItemModel, DataBindingHolder> onModelUnboundListener;
  private OnModelVisibilityStateChangedListener<RedeemTitleItemModel, DataBindingHolder> onVisibilityStateChangedListener;
  private OnModelVisibilityChangedListener<RedeemTitleItemModel, DataBindingHolder> onVisibilityChangedListener;
  /**
   * Bound to layout variable 18 by both setDataBindingVariables overloads.
   */
  private String title;

  @Override
  public void onVisibilityChanged(float percentVisibleHeight, float percentVisibleWidth,
                                  int visibleTopEdge, int visibleBottomEdge, DataBindingHolder object) {
    if (onVisibilityChangedListener != null) {
      // The caller's listener runs first, and the base class sees the event afterwards.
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
  public RedeemTitleItemModel setTitle(String title) {
    // onMutation is called before the assignment so that Epoxy can refuse a change to a model
    // already in a controller.
    onMutation();
    this.title = title;
    return this;
  }

  @Override
  public void addTo(EpoxyController controller) {
    super.addTo(controller);
    // Debug-validated registration supplies the reference state for the bind-time checks.
    addWithDebugValidation(controller);
  }

  @Override
  @SuppressWarnings("unchecked")
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof RedeemTitleItemModel)) return false;
    if (!super.equals(o)) return false;
    RedeemTitleItemModel that = (RedeemTitleItemModel) o;
    // Listener instances are not compared, only whether each side has one.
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
    // Null-aware: both null means equal, one null means unequal, and otherwise String.equals
    // decides.
    if (title != null ? !title.equals(that.title) : that.title != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // result = 31 * result + part. Example: a super hash of 0, no listeners and title "a" give 97,
    // since every earlier step stays 0.
    int result = super.hashCode();
    result = 31 * result + (onModelBoundListener != null ? 1 : 0);
    result = 31 * result + (onModelUnboundListener != null ? 1 : 0);
    result = 31 * result + (onVisibilityStateChangedListener != null ? 1 : 0);
    result = 31 * result + (onVisibilityChangedListener != null ? 1 : 0);
    result = 31 * result + (title != null ? title.hashCode() : 0);
    return result;
  }

  @Override
  protected void setDataBindingVariables(ViewDataBinding binding) {
    // A layout without variable 18 makes setVariable return false, and this full bind then throws.
    if (!binding.setVariable(18, title)) {
      throw new IllegalStateException("The attribute title was defined in your data binding model (com.airbnb.epoxy.DataBindingEpoxyModel) but a data variable of that name was not found in the layout.");
    }
  }


  @Override
  protected void setDataBindingVariables(ViewDataBinding binding, EpoxyModel previousModel) {
    // A previous model of another type cannot be diffed, so everything is bound from scratch.
    if (!(previousModel instanceof RedeemTitleItemModel)) {
      setDataBindingVariables(binding);
      return;
    }
    RedeemTitleItemModel that = (RedeemTitleItemModel) previousModel;
    // The title is written only when it changed. A false return from setVariable is not checked on
    // this path.
    if (title != null ? !title.equals(that.title) : that.title != null) {
      binding.setVariable(18, this.title);
    }
  }

  @Override
  public String toString() {
    return "RedeemTitleItemBindingModel_{"
        + "title=" + title
        + "}" + super.toString();
  }

  @Override
  public void unbind(DataBindingHolder holder) {
    // The unbound listener is notified after the base class unbinds.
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
    // The check follows the bound listener, so changes made inside the listener are detected as
    // well.
    validateStateHasNotChangedSinceAdded("The model was changed during the bind call.", position);
  }
  @Override
  public void handlePreBind(final EpoxyViewHolder holder, DataBindingHolder dataBindingHolder, final int position) {
    // Detects changes made between addTo and the start of binding.
    validateStateHasNotChangedSinceAdded("The model was changed between being added to the controller and being bound.", position);
  }

  @Override
  public RedeemTitleItemModel id(long id) {
    // The narrowed return type keeps chained calls on this class.
    super.id(id);
    return this;
  }

  @Override
  public RedeemTitleItemModel id(CharSequence key) {
    super.id(key);
    return this;
  }

  @Override
  protected int getDefaultLayout() {
    // Epoxy uses this layout unless the model is given another one.
    return R.layout.epoxy_layout_redeem_title_item;
  }
}
