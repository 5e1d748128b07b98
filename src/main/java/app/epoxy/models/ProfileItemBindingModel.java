/*
 * An Epoxy data-binding model for one profile row. It holds a title, a subtitle, spacer and
 * chevron flags, a cell type and a click listener, and pushes them into the
 * epoxy_layout_profile_item layout's binding variables. Each setter calls onMutation and returns
 * the model so calls can chain. addTo records the model's hash when debug validation is on, and
 * handlePreBind and handlePostBind compare against it, so a field changed after adding fails
 * validation. On rebind after a model of the same type, the two-argument setDataBindingVariables
 * writes only the variables whose values differ.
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
 * Implementing GeneratedModel is what makes Epoxy call handlePreBind and handlePostBind around
 * each bind of this model.
 */
public class ProfileItemBindingModel extends DataBindingEpoxyModel
    implements GeneratedModel<DataBindingHolder>, ProfileItemModelBuilder {
  /**
   * Optional listeners told of bind, unbind and visibility events; equals and hashCode look only
   * at whether each is non-null, not at which listener it is.
   */
  private OnModelBoundListener<ProfileItemBindingModel, DataBindingHolder> onModelBoundListener;
  private OnModelUnboundListener<ProfileItemBindingModel, DataBindingHolder> onModelUnboundListener;
  private OnModelVisibilityStateChangedListener<ProfileItemBindingModel, DataBindingHolder> onModelVisibilityStateChangedListener;
  private OnModelVisibilityChangedListener<ProfileItemBindingModel, DataBindingHolder> onModelVisibilityChangedListener;
  /**
   * Boxed, so an unset flag stays null and reaches the layout as null rather than false.
   */
  private Boolean addSpacer;
  private String title;
  private String subtitle;
  private Boolean addChevron;
  /**
   * Boxed like the flags; no range is checked anywhere in this class, so any Integer or null is
   * passed to the layout as given.
   */
  private Integer cellType;
  /**
   * Compared only by null-ness in equals, hashCode and the diffing bind, so replacing one non-null
   * listener with another does not make two models unequal.
   */
  private android.view.View.OnClickListener onClick;

  @Override
  public void handlePreBind(EpoxyViewHolder holder, DataBindingHolder dataBindingHolder, int position) {
    // With debug validation on, this throws if the hash now differs from the one recorded in
    // addTo, e.g. when setTitle was called after the model was added.
    validateStateHasNotChangedSinceAdded("The model was changed between being added to the controller and being bound.", position);
  }

  @Override
  public ProfileItemBindingModel id(long id) {
    super.id(id);
    return this;
  }

  @Override
  public ProfileItemBindingModel id(CharSequence key) {
    super.id(key);
    return this;
  }

  @Override
  public void addTo(EpoxyController controller) {
    // super.addTo registers the model first; addWithDebugValidation then records the hash that the
    // bind checks compare against, so every setter call must come before addTo.
    super.addTo(controller);
    addWithDebugValidation(controller);
  }

  @Override
  public ProfileItemBindingModel setOnClick(View.OnClickListener onClick) {
    // onMutation runs before the write so the base model can reject changes made after it was
    // added to a controller.
    onMutation();
    this.onClick = onClick;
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
  public void onVisibilityStateChanged(int visibilityState, DataBindingHolder object) {
    if (onModelVisibilityStateChangedListener != null) {
      onModelVisibilityStateChangedListener.onVisibilityStateChanged(this, object, visibilityState);
    }
    super.onVisibilityStateChanged(visibilityState, object);
  }

  @Override
  protected int getDefaultLayout() {
    // The layout must declare each of the six variables set in setDataBindingVariables, or the
    // first full bind throws.
    return R.layout.epoxy_layout_profile_item;
  }

  @Override
  public ProfileItemBindingModel setSubtitle(String subtitle) {
    onMutation();
    this.subtitle = subtitle;
    return this;
  }

  @Override
  public ProfileItemBindingModel setTitle(String title) {
    onMutation();
    this.title = title;
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof ProfileItemBindingModel)) return false;
    // super.equals compares the base model's own state before any row field is checked.
    if (!super.equals(o)) return false;
    ProfileItemBindingModel that = (ProfileItemBindingModel) o;
    if ((onModelBoundListener == null) != (that.onModelBoundListener == null)) return false;
    if ((onModelUnboundListener == null) != (that.onModelUnboundListener == null)) return false;
    if ((onModelVisibilityStateChangedListener == null) != (that.onModelVisibilityStateChangedListener == null)) return false;
    if ((onModelVisibilityChangedListener == null) != (that.onModelVisibilityChangedListener == null)) return false;
    // Null-safe comparison: two nulls match, while one null against a value does not.
    if (addSpacer != null ? !addSpacer.equals(that.addSpacer) : that.addSpacer != null) return false;
    if (title != null ? !title.equals(that.title) : that.title != null) return false;
    if (subtitle != null ? !subtitle.equals(that.subtitle) : that.subtitle != null) return false;
    if (addChevron != null ? !addChevron.equals(that.addChevron) : that.addChevron != null) return false;
    if (cellType != null ? !cellType.equals(that.cellType) : that.cellType != null) return false;
    if ((onClick == null) != (that.onClick == null)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // Each step is result = 31 * result + term; listeners add 1 or 0, so only whether they are set
    // affects the hash, and any value that changes here after addTo trips the bind-time
    // validation.
    result = 31 * result + (onModelBoundListener != null ? 1 : 0);
    result = 31 * result + (onModelUnboundListener != null ? 1 : 0);
    result = 31 * result + (onModelVisibilityStateChangedListener != null ? 1 : 0);
    result = 31 * result + (onModelVisibilityChangedListener != null ? 1 : 0);
    result = 31 * result + (addSpacer != null ? addSpacer.hashCode() : 0);
    result = 31 * result + (title != null ? title.hashCode() : 0);
    result = 31 * result + (subtitle != null ? subtitle.hashCode() : 0);
    result = 31 * result + (addChevron != null ? addChevron.hashCode() : 0);
    result = 31 * result + (cellType != null ? cellType.hashCode() : 0);
    result = 31 * result + (onClick != null ? 1 : 0);
    return result;
  }

  @Override
  protected void setDataBindingVariables(ViewDataBinding binding) {
    // The numbers are the layout's data binding variable ids.
    if (!binding.setVariable(2, addSpacer)) {
      // setVariable returns false when the layout has no variable with this id, so a layout
      // without addSpacer fails here on the first full bind.
      throw new IllegalStateException("The attribute addSpacer was defined in your data binding model (com.airbnb.epoxy.DataBindingEpoxyModel) but a data variable of that name was not found in the layout.");
    }
    // Each later variable is checked the same way; the first missing one throws, leaving the
    // variables after it unset.
    if (!binding.setVariable(18, title)) {
      throw new IllegalStateException("The attribute title was defined in your data binding model (com.airbnb.epoxy.DataBindingEpoxyModel) but a data variable of that name was not found in the layout.");
    }
    if (!binding.setVariable(15, subtitle)) {
      throw new IllegalStateException("The attribute subtitle was defined in your data binding model (com.airbnb.epoxy.DataBindingEpoxyModel) but a data variable of that name was not found in the layout.");
    }
    if (!binding.setVariable(1, addChevron)) {
      throw new IllegalStateException("The attribute addChevron was defined in your data binding model (com.airbnb.epoxy.DataBindingEpoxyModel) but a data variable of that name was not found in the layout.");
    }
    if (!binding.setVariable(3, cellType)) {
      throw new IllegalStateException("The attribute cellType was defined in your data binding model (com.airbnb.epoxy.DataBindingEpoxyModel) but a data variable of that name was not found in the layout.");
    }
    if (!binding.setVariable(11, onClick)) {
      throw new IllegalStateException("The attribute onClick was defined in your data binding model (com.airbnb.epoxy.DataBindingEpoxyModel) but a data variable of that name was not found in the layout.");
    }
  }

  @Override
  protected void setDataBindingVariables(ViewDataBinding binding, EpoxyModel<?> previousModel) {
    // A null previous model, or one of another type, gets the full bind along with its
    // missing-variable checks.
    if (!(previousModel instanceof ProfileItemBindingModel)) {
      setDataBindingVariables(binding);
      return;
    }
    ProfileItemBindingModel that = (ProfileItemBindingModel) previousModel;
    // Only changed values are written: a previous title "A" and a new title "B" rewrite variable
    // 18, while equal subtitles leave variable 15 untouched. Return values are not checked on this
    // path.
    if (addSpacer != null ? !addSpacer.equals(that.addSpacer) : that.addSpacer != null) {
      binding.setVariable(2, addSpacer);
    }
    if (title != null ? !title.equals(that.title) : that.title != null) {
      binding.setVariable(18, title);
    }
    if (subtitle != null ? !subtitle.equals(that.subtitle) : that.subtitle != null) {
      binding.setVariable(15, subtitle);
    }
    if (addChevron != null ? !addChevron.equals(that.addChevron) : that.addChevron != null) {
      binding.setVariable(1, addChevron);
    }
    if (cellType != null ? !cellType.equals(that.cellType) : that.cellType != null) {
      binding.setVariable(3, cellType);
    }
    // Only a change between null and non-null reaches the binding here, matching how equals treats
    // onClick.
    if ((onClick == null) != (that.onClick == null)) {
      binding.setVariable(11, onClick);
    }
  }

  @Override
  public String toString() {
    // The row fields come first, and the base model's string is appended after the closing brace.
    return "ProfileItemBindingModel_{"
        + "addSpacer=" + addSpacer
        + ", title=" + title
        + ", subtitle=" + subtitle
        + ", addChevron=" + addChevron
        + ", cellType=" + cellType
        + ", onClick=" + onClick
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
  public ProfileItemBindingModel setAddChevron(Boolean addChevron) {
    onMutation();
    this.addChevron = addChevron;
    return this;
  }

  @Override
  public ProfileItemBindingModel setAddSpacer(Boolean addSpacer) {
    onMutation();
    this.addSpacer = addSpacer;
    return this;
  }

  @Override
  public ProfileItemBindingModel setCellType(Integer cellType) {
    // Stored as given, including null; onMutation is still called first, as in every setter.
    onMutation();
    this.cellType = cellType;
    return this;
  }

  @Override
  public void handlePostBind(DataBindingHolder object, int position) {
    // The bound listener runs before the check, so a change it makes to this model is caught by
    // the validation that follows.
    if (onModelBoundListener != null) {
      onModelBoundListener.onModelBound(this, object, position);
    }
    validateStateHasNotChangedSinceAdded("The model was changed during the bind call.", position);
  }
}
