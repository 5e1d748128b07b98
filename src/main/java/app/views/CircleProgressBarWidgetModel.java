/*
 * Describes one full-width ReferralPointsView row for an Epoxy list. Chained setters from
 * CircleProgressBarWidgetModelBuilder fill in the state pair and the info callback, and addTo
 * rejects the model unless state was given. buildView creates the view in code, and bind pushes
 * the stored values onto it; when a previous model of this type exists, only changed attributes
 * are re-applied. Setters and both bind hooks go through Epoxy's mutation checks, so the model
 * must stay unchanged once added to a controller.
 */
package app.views;

import android.view.ViewGroup;

import com.airbnb.epoxy.EpoxyController;
import com.airbnb.epoxy.EpoxyModel;
import com.airbnb.epoxy.EpoxyViewHolder;
import com.airbnb.epoxy.GeneratedModel;
import com.airbnb.epoxy.OnModelBoundListener;
import com.airbnb.epoxy.OnModelUnboundListener;
import com.airbnb.epoxy.OnModelVisibilityChangedListener;
import com.airbnb.epoxy.OnModelVisibilityStateChangedListener;

import java.util.BitSet;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class CircleProgressBarWidgetModel extends EpoxyModel<ReferralPointsView> implements GeneratedModel<ReferralPointsView>, CircleProgressBarWidgetModelBuilder {

    // Tracks which required attributes have been assigned; bit 0 is the state.
    private final BitSet setStates = new BitSet(2);

    /**
     * Required, and never null once set, because state() rejects null and marks bit 0 in
     * setStates.
     */
    private Pair<Integer, Integer> state;
    /**
     * Optional. Equality, hashing and the partial bind look only at whether it is set, not at
     * which function it holds.
     */
    private Function0<Unit> onInfoPressed = null;

    /**
     * Each lifecycle hook fires only when non-null, and equals and hashCode count each hook by
     * presence alone.
     */
    private OnModelBoundListener<CircleProgressBarWidgetModel, ReferralPointsView> onBind;
    private OnModelVisibilityStateChangedListener<CircleProgressBarWidgetModel, ReferralPointsView> onVisibilityChanged;
    private OnModelVisibilityChangedListener<CircleProgressBarWidgetModel, ReferralPointsView> onVisibilityStateChanged;
    private OnModelUnboundListener<CircleProgressBarWidgetModel, ReferralPointsView> onUnbind;

    @Override
    public void addTo(EpoxyController controller) {
        // A model that reaches this point without a call to state() fails here with
        // IllegalStateException.
        super.addTo(controller);
        addWithDebugValidation(controller);
        if (!setStates.get(0)) {
            throw new IllegalStateException("A value is required for setState");
        }
    }

    @Override
    protected int getDefaultLayout() {
        // Views come from buildView rather than a layout resource, so asking for a layout is an
        // error.
        throw new UnsupportedOperationException("Layout resources are unsupported for views created programmatically.");
    }

    @Override
    public void bind(ReferralPointsView object) {
        super.bind(object);
        object.setOnInfoPressed(onInfoPressed);
        object.setState(state);
    }

    @Override
    public ReferralPointsView buildView(ViewGroup parent) {
        ReferralPointsView view = new ReferralPointsView(parent.getContext());
        // Fills the parent's width and wraps its content height; the params also support margins.
        view.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }


    @Override
    public CircleProgressBarWidgetModel key(CharSequence key) {
        // The key becomes the Epoxy id that matches this model across list updates.
        super.id(key);
        return this;
    }

    @Override
    public CircleProgressBarWidgetModel onInfoPressed(Function0<Unit> onInfoPressed) {
        // onMutation runs before the assignment so Epoxy can reject a change to a model already
        // added to a controller.
        onMutation();
        this.onInfoPressed = onInfoPressed;
        return this;
    }

    @Override
    public CircleProgressBarWidgetModel state(Pair<Integer, Integer> state) {
        if (state == null) {
            throw new IllegalArgumentException("state cannot be null");
        }
        // Records the required attribute as present for the check in addTo.
        setStates.set(0);
        onMutation();
        this.state = state;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof CircleProgressBarWidgetModel)) return false;
        if (!super.equals(o)) return false;
        CircleProgressBarWidgetModel that = (CircleProgressBarWidgetModel) o;
        if ((onBind == null) != (that.onBind == null)) {
            return false;
        }
        if ((onUnbind == null) != (that.onUnbind == null)) {
            return false;
        }
        if ((onVisibilityChanged == null) != (that.onVisibilityChanged == null)) {
            return false;
        }
        if ((onVisibilityStateChanged == null) != (that.onVisibilityStateChanged == null)) {
            return false;
        }
        if (state != null ? !state.equals(that.state) : that.state != null) return false;
        // Callbacks are compared by presence only, so swapping one set function for another leaves
        // the models equal and diffing sees no change.
        return (onInfoPressed == null) == (that.onInfoPressed == null);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Mirrors equals: each callback adds 1 or 0 by presence, so equal models always hash
        // alike.
        result = 31 * result + (onBind != null ? 1 : 0);
        result = 31 * result + (onUnbind != null ? 1 : 0);
        result = 31 * result + (onVisibilityChanged != null ? 1 : 0);
        result = 31 * result + (onVisibilityStateChanged != null ? 1 : 0);
        result = 31 * result + (state != null ? state.hashCode() : 0);
        result = 31 * result + (onInfoPressed != null ? 1 : 0);
        return result;
    }

    @Override
    public CircleProgressBarWidgetModel id(long id) {
        super.id(id);
        return this;
    }

    @Override
    public void bind(ReferralPointsView object, EpoxyModel previousModel) {
        // A previous model of another type gives nothing to diff against, so every attribute is
        // bound.
        if (!(previousModel instanceof CircleProgressBarWidgetModel)) {
            bind(object);
            return;
        }

        CircleProgressBarWidgetModel that = (CircleProgressBarWidgetModel) previousModel;

        super.bind(object);
        // Only differing attributes reach the view. The callback is re-set only when it goes from
        // unset to set or back, and a state of (3, 10) replacing (2, 10) calls setState while an
        // equal pair skips it.
        if ((onInfoPressed == null) != (that.onInfoPressed == null)) {
            object.setOnInfoPressed(onInfoPressed);
        }
        if (state != null ? !state.equals(that.state) : that.state != null) {
            object.setState(state);
        }
    }

    @Override
    protected int getViewType() {
        return 0;
    }

    @Override
    public int getSpanSize(int totalSpanCount, int position, int itemCount) {
        // Spans the whole row; with 3 columns this returns 3.
        return totalSpanCount;
    }

    @Override
    public void handlePostBind(ReferralPointsView object, int position) {
        // The bound listener runs before the check, so a listener that changes the model is
        // caught.
        if (onBind != null) {
            onBind.onModelBound(this, object, position);
        }
        validateStateHasNotChangedSinceAdded("The model was changed during the bind call.", position);

    }

    @Override
    public void handlePreBind(EpoxyViewHolder holder, ReferralPointsView object, int position) {
        // Catches changes made between addTo and the adapter binding this model.
        validateStateHasNotChangedSinceAdded("The model was changed between being added to the controller and being bound.", position);
    }

    @Override
    public void onVisibilityStateChanged(int id, ReferralPointsView object) {
        if (onVisibilityChanged != null) {
            // The caller's listener sees the event before the base class handles it.
            onVisibilityChanged.onVisibilityStateChanged(this, object, id);
        }
        super.onVisibilityStateChanged(id, object);
    }

    @Override
    public void onVisibilityChanged(float percentVisibleHeight, float percentVisibleWidth, int offsetHeight, int offsetWidth, ReferralPointsView object) {
        if (onVisibilityStateChanged != null) {
            onVisibilityStateChanged.onVisibilityChanged(this, object, percentVisibleHeight, percentVisibleWidth, offsetHeight, offsetWidth);
        }
        super.onVisibilityChanged(percentVisibleHeight, percentVisibleWidth, offsetHeight, offsetWidth, object);
    }

    @Override
    public void unbind(ReferralPointsView object) {
        super.unbind(object);
        if (onUnbind != null) {
            onUnbind.onModelUnbound(this, object);
        }
        // Clearing the callback and the click listener stops a recycled view from invoking this
        // model's handlers.
        object.setOnInfoPressed(null);
        object.clearClickListener();
    }

    @Override
    public String toString() {
        return "CircleProgressBarWidgetModel_{" +
                "state_Pair=" + state +
                "}" + super.toString();
    }
}
