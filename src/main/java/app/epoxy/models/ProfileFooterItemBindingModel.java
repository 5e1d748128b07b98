/*
 * Describes one profile footer row for an Epoxy controller: a version string and four click
 * listeners that it pushes into the row's data binding. Setters call onMutation before writing and
 * return this, so values can be chained before the model is added. addTo and the pre- and
 * post-bind hooks then check that the model has not changed since. equals and hashCode compare the
 * string by value but each listener only by whether it is set. Both setDataBindingVariables
 * methods follow that same rule when deciding what to push to the view.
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

/**
 * Epoxy model for the profile footer: the version text (a tap copies the analytics id) and the legal, terms and privacy links. Every setter calls onMutation() before writing and returns this for chaining;
 * listeners count only by being set or not.
 */
public class ProfileFooterItemBindingModel extends DataBindingEpoxyModel
    implements GeneratedModel<DataBindingHolder>, ProfileFooterItemModelBuilder {
  private OnModelBoundListener<ProfileFooterItemBindingModel, DataBindingHolder> onModelBoundListener;
  private OnModelUnboundListener<ProfileFooterItemBindingModel, DataBindingHolder> onModelUnboundListener;
  private OnModelVisibilityStateChangedListener<ProfileFooterItemBindingModel, DataBindingHolder> onModelVisibilityStateChangedListener;
  private OnModelVisibilityChangedListener<ProfileFooterItemBindingModel, DataBindingHolder> onModelVisibilityChangedListener;
  private String versionText;
  private View.OnClickListener legalClick;
  private View.OnClickListener termsClick;
  private View.OnClickListener privacyClick;
  private View.OnClickListener copyClick;

  @Override
  public void handlePreBind(EpoxyViewHolder holder, DataBindingHolder dataBindingHolder, int position) {
    // Fails with this message if the model's state differs from its state when added, so the error
    // shows the change came before binding.
    validateStateHasNotChangedSinceAdded("The model was changed between being added to the controller and being bound.", position);
  }

  @Override
  public ProfileFooterItemBindingModel id(long id) {
    // Overridden only to narrow the return type, so id calls can chain with the setters.
    super.id(id);
    return this;
  }

  @Override
  public ProfileFooterItemBindingModel id(CharSequence key) {
    super.id(key);
    return this;
  }

  @Override
  public void addTo(EpoxyController controller) {
    super.addTo(controller);
    // After the normal add, this gives the later validateStateHasNotChangedSinceAdded calls a
    // state to compare against.
    addWithDebugValidation(controller);
  }

  @Override
  protected int getDefaultLayout() {
    return R.layout.epoxy_layout_profile_footer_item;
  }

  @Override
  public ProfileFooterItemBindingModel setVersionText(String versionText) {
    // Called before the write, so changing a model already added to a controller is reported
    // instead of applied silently.
    onMutation();
    this.versionText = versionText;
    return this;
  }

  @Override
  public ProfileFooterItemBindingModel setLegalClick(View.OnClickListener legalClick) {
    onMutation();
    this.legalClick = legalClick;
    return this;
  }

  @Override
  public ProfileFooterItemBindingModel setTermsClick(View.OnClickListener termsClick) {
    onMutation();
    this.termsClick = termsClick;
    return this;
  }

  @Override
  public ProfileFooterItemBindingModel setPrivacyClick(View.OnClickListener privacyClick) {
    onMutation();
    this.privacyClick = privacyClick;
    return this;
  }

  @Override
  public ProfileFooterItemBindingModel setCopyClick(View.OnClickListener copyClick) {
    onMutation();
    this.copyClick = copyClick;
    return this;
  }

  @Override
  public void onVisibilityChanged(
      float percentVisibleHeight, float percentVisibleWidth, int visibleHeight, int visibleWidth,
      DataBindingHolder object) {
    if (onModelVisibilityChangedListener != null) {
      // Forwards to the optional listener first, then lets the base class do its own handling.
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
    if (!(o instanceof ProfileFooterItemBindingModel)) return false;
    if (!super.equals(o)) return false;
    ProfileFooterItemBindingModel that = (ProfileFooterItemBindingModel) o;
    // Listeners compare only as null or non-null, so replacing one listener with a different one
    // leaves the models equal.
    if ((onModelBoundListener == null) != (that.onModelBoundListener == null)) return false;
    if ((onModelUnboundListener == null) != (that.onModelUnboundListener == null)) return false;
    if ((onModelVisibilityStateChangedListener == null) != (that.onModelVisibilityStateChangedListener == null)) return false;
    if ((onModelVisibilityChangedListener == null) != (that.onModelVisibilityChangedListener == null)) return false;
    // The version text is the only field compared by value; two nulls count as equal.
    if (versionText != null ? !versionText.equals(that.versionText) : that.versionText != null) return false;
    if ((legalClick == null) != (that.legalClick == null)) return false;
    if ((termsClick == null) != (that.termsClick == null)) return false;
    if ((privacyClick == null) != (that.privacyClick == null)) return false;
    if ((copyClick == null) != (that.copyClick == null)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // Each listener adds 1 or 0, matching equals, so equal models hash alike. Example: with only
    // versionText and copyClick set, the base hash is folded with 0, 0, 0, 0,
    // versionText.hashCode(), 0, 0, 0, 1.
    result = 31 * result + (onModelBoundListener != null ? 1 : 0);
    result = 31 * result + (onModelUnboundListener != null ? 1 : 0);
    result = 31 * result + (onModelVisibilityStateChangedListener != null ? 1 : 0);
    result = 31 * result + (onModelVisibilityChangedListener != null ? 1 : 0);
    result = 31 * result + (versionText != null ? versionText.hashCode() : 0);
    result = 31 * result + (legalClick != null ? 1 : 0);
    result = 31 * result + (termsClick != null ? 1 : 0);
    result = 31 * result + (privacyClick != null ? 1 : 0);
    result = 31 * result + (copyClick != null ? 1 : 0);
    return result;
  }

  @Override
  protected void setDataBindingVariables(ViewDataBinding binding) {
    // The numbers are the layout's data binding variable ids.
    if (!binding.setVariable(21, versionText)) {
      // A false result means the layout has no variable with that id, so a mismatch fails at the
      // first bind instead of leaving a view unbound.
      throw new IllegalStateException("The attribute versionText was defined in your data binding model (com.airbnb.epoxy.DataBindingEpoxyModel) but a data variable of that name was not found in the layout.");
    }
    if (!binding.setVariable(8, legalClick)) {
      throw new IllegalStateException("The attribute legalClick was defined in your data binding model (com.airbnb.epoxy.DataBindingEpoxyModel) but a data variable of that name was not found in the layout.");
    }
    if (!binding.setVariable(16, termsClick)) {
      throw new IllegalStateException("The attribute termsClick was defined in your data binding model (com.airbnb.epoxy.DataBindingEpoxyModel) but a data variable of that name was not found in the layout.");
    }
    if (!binding.setVariable(13, privacyClick)) {
      throw new IllegalStateException("The attribute privacyClick was defined in your data binding model (com.airbnb.epoxy.DataBindingEpoxyModel) but a data variable of that name was not found in the layout.");
    }
    if (!binding.setVariable(22, copyClick)) {
      throw new IllegalStateException("The attribute copyClick was defined in your data binding model (com.airbnb.epoxy.DataBindingEpoxyModel) but a data variable of that name was not found in the layout.");
    }
  }

  @Override
  protected void setDataBindingVariables(ViewDataBinding binding, EpoxyModel<?> previousModel) {
    // Without a previous model of this type there is nothing to diff against, so every variable is
    // pushed and checked.
    if (!(previousModel instanceof ProfileFooterItemBindingModel)) {
      setDataBindingVariables(binding);
      return;
    }
    ProfileFooterItemBindingModel that = (ProfileFooterItemBindingModel) previousModel;
    // Only fields that differ from the previous model are pushed, and return values are not
    // checked here. For listeners, differing means null versus non-null, so a new non-null
    // listener replacing another non-null one is not passed to the binding.
    if (versionText != null ? !versionText.equals(that.versionText) : that.versionText != null) {
      binding.setVariable(21, versionText);
    }
    if ((legalClick == null) != (that.legalClick == null)) {
      binding.setVariable(8, legalClick);
    }
    if ((termsClick == null) != (that.termsClick == null)) {
      binding.setVariable(16, termsClick);
    }
    if ((privacyClick == null) != (that.privacyClick == null)) {
      binding.setVariable(13, privacyClick);
    }
    if ((copyClick == null) != (that.copyClick == null)) {
      binding.setVariable(22, copyClick);
    }
  }

  @Override
  public String toString() {
    // Listeners appear through their own toString, and the base class's string is appended after
    // the closing brace.
    return "ProfileFooterItemBindingModel_{"
        + "versionText=" + versionText
        + ", legalClick=" + legalClick
        + ", termsClick=" + termsClick
        + ", privacyClick=" + privacyClick
        + ", copyClick=" + copyClick
        + "}"
        + super.toString();
  }

  @Override
  public void unbind(DataBindingHolder holder) {
    // The listener hears of the unbind only after the base class has finished it.
    super.unbind(holder);
    if (onModelUnboundListener != null) {
      onModelUnboundListener.onModelUnbound(this, holder);
    }
  }

  @Override
  public void handlePostBind(DataBindingHolder object, int position) {
    // Runs the optional bound listener, then checks that the model did not change while binding.
    if (onModelBoundListener != null) {
      onModelBoundListener.onModelBound(this, object, position);
    }
    validateStateHasNotChangedSinceAdded("The model was changed during the bind call.", position);
  }
}
