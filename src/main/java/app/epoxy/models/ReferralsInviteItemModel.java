/*
 * Binds a title string and a click listener into an Epoxy row drawn through data binding, using
 * layout variables 18 and 11. Both setters call onMutation before storing, and addTo registers the
 * model with debug validation. The pre-bind and post-bind hooks verify that nothing changed after
 * registration, so setters must run before addTo. equals, hashCode and the diffing bind treat the
 * title by value but the click listener only by whether it is set. A rebind therefore writes a new
 * listener only when it changes between null and non-null.
 */
package app.epoxy.models;

import android.view.View;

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
 * Implements ReferralsInviteItemModelBuilder, so builder callers can chain id, setTitle and
 * setOnClick.
 */
public class ReferralsInviteItemModel
    extends DataBindingEpoxyModel
    implements GeneratedModel<DataBindingEpoxyModel.DataBindingHolder>,
        ReferralsInviteItemModelBuilder {
  /**
   * Listener slots that count in equals and hashCode only by whether they are null.
   */
  private OnModelBoundListener<ReferralsInviteItemModel, DataBindingHolder> onModelBoundListener;
  private OnModelUnboundListener<ReferralsInviteItemModel, DataBindingHolder> onModelUnboundListener;
  private OnModelVisibilityStateChangedListener<ReferralsInviteItemModel, DataBindingHolder> onVisibilityStateChangedListener;
  private OnModelVisibilityChangedListener<ReferralsInviteItemModel, DataBindingHolder> onVisibilityChangedListener;
  /**
   * Bound to layout variable 18.
   */
  private String title;
  /**
   * Bound to layout variable 11. Its identity plays no part in equality, only whether it is null.
   */
  private View.OnClickListener onClick;

  @Override
  public ReferralsInviteItemModel setOnClick(View.OnClickListener onClick) {
    // onMutation precedes the write so that Epoxy can reject changes to a model already added to a
    // controller.
    onMutation();
    this.onClick = onClick;
    return this;
  }

  @Override
  public void onVisibilityChanged(float percentVisibleHeight, float percentVisibleWidth,
                                 int visibleTopEdge, int visibleBottomEdge, DataBindingHolder object) {
    if (onVisibilityChangedListener != null) {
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
    // Records the model at registration, so handlePreBind and handlePostBind can compare against
    // it.
    addWithDebugValidation(controller);
  }

  @Override
  public ReferralsInviteItemModel setTitle(String title) {
    // Calls onMutation before the assignment, the same as setOnClick.
    onMutation();
    this.title = title;
    return this;
  }

  @Override
  @SuppressWarnings("unchecked")
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof ReferralsInviteItemModel)) return false;
    if (!super.equals(o)) return false;
    ReferralsInviteItemModel that = (ReferralsInviteItemModel) o;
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
    if (title != null ? !title.equals(that.title) : that.title != null) {
      return false;
    }
    // Two models with different non-null click listeners pass this step, because only presence is
    // checked.
    if ((onClick == null) != (that.onClick == null)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // result = 31 * result + part, with a set listener or onClick contributing 1. Example: a super
    // hash of 0, no model listeners, title "a" and onClick set give 97 * 31 + 1 = 3008.
    int result = super.hashCode();
    result = 31 * result + (onModelBoundListener != null ? 1 : 0);
    result = 31 * result + (onModelUnboundListener != null ? 1 : 0);
    result = 31 * result + (onVisibilityStateChangedListener != null ? 1 : 0);
    result = 31 * result + (onVisibilityChangedListener != null ? 1 : 0);
    result = 31 * result + (title != null ? title.hashCode() : 0);
    result = 31 * result + (onClick != null ? 1 : 0);
    return result;
  }

  @Override
  protected void setDataBindingVariables(ViewDataBinding binding) {
    // setVariable returns false if the layout lacks the variable, so a full bind fails fast when
    // title or onClick is not declared.
    if (!binding.setVariable(18, title)) {
      throw new IllegalStateException("The attribute title was defined in your data binding model (com.airbnb.epoxy.DataBindingEpoxyModel) but a data variable of that name was not found in the layout.");
    }
    if (!binding.setVariable(11, onClick)) {
      throw new IllegalStateException("The attribute onClick was defined in your data binding model (com.airbnb.epoxy.DataBindingEpoxyModel) but a data variable of that name was not found in the layout.");
    }
  }


  @Override
  protected void setDataBindingVariables(ViewDataBinding binding, EpoxyModel previousModel) {
    // A previous model of another class cannot be diffed, so both variables are written through
    // the full path.
    if (!(previousModel instanceof ReferralsInviteItemModel)) {
      setDataBindingVariables(binding);
      return;
    }
    ReferralsInviteItemModel that = (ReferralsInviteItemModel) previousModel;
    // The title is written again only if it changed, and setVariable's result is not checked here.
    if (title != null ? !title.equals(that.title) : that.title != null) {
      binding.setVariable(18, this.title);
    }
    // onClick is written again only when it changes between null and non-null, matching how equals
    // treats it.
    if ((onClick == null) != (that.onClick == null)) {
      binding.setVariable(11, onClick);
    }
  }

  @Override
  public String toString() {
    return "ReferralsInviteItemBindingModel_{"
        + "title=" + title
        + ", onClick=" + onClick
        + "}" + super.toString();
  }

  @Override
  public void unbind(DataBindingHolder holder) {
    // The base class unbinds before the unbound listener is called.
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
    // Because the check follows the bound listener, a setter called inside that listener is
    // caught.
    validateStateHasNotChangedSinceAdded("The model was changed during the bind call.", position);
  }
  @Override
  public void handlePreBind(final EpoxyViewHolder holder, DataBindingHolder dataBindingHolder, final int position) {
    // Catches changes made after addTo but before binding starts.
    validateStateHasNotChangedSinceAdded("The model was changed between being added to the controller and being bound.", position);
  }

  @Override
  public ReferralsInviteItemModel id(long id) {
    // The id overloads return this class so that chained setters stay available.
    super.id(id);
    return this;
  }

  @Override
  public ReferralsInviteItemModel id(CharSequence key) {
    super.id(key);
    return this;
  }

  @Override
  protected int getDefaultLayout() {
    // Epoxy inflates this layout unless the model is given a different one.
    return R.layout.epoxy_layout_referrals_invite_item;
  }
}
