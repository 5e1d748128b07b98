/*
 * Describes one full-width PointsProgressView row for an Epoxy list, built from a required state
 * pair and an optional click listener. addTo refuses the model until state() has been called.
 * buildView creates the view programmatically, and bind copies both values onto it; with a
 * previous model of the same type, only the changed ones are copied. Every setter calls
 * onMutation, and the pre- and post-bind hooks verify the model was not altered after being added.
 */
package app.views;

import android.view.View;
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

public class ReferralPointsItemModel extends EpoxyModel<PointsProgressView> implements GeneratedModel<PointsProgressView>, ReferralPointsItemModelBuilder {

    // Tracks which required attributes have been assigned; bit 0 is the state.
    private final BitSet setStates = new BitSet(2);

    /**
     * Required and non-null once set; state() throws on null and sets bit 0 of setStates.
     */
    private Pair<Integer, Integer> state;
    /**
     * Optional click handler. It counts for equality and partial rebinding only by whether it is
     * null.
     */
    private View.OnClickListener listener = null;

    private OnModelBoundListener<ReferralPointsItemModel, PointsProgressView> onBind;
    private OnModelVisibilityStateChangedListener<ReferralPointsItemModel, PointsProgressView> onVisibilityChanged;
    private OnModelVisibilityChangedListener<ReferralPointsItemModel, PointsProgressView> onVisibilityStateChanged;
    private OnModelUnboundListener<ReferralPointsItemModel, PointsProgressView> onUnbind;

    @Override
    public void addTo(EpoxyController controller) {
        super.addTo(controller);
        addWithDebugValidation(controller);
        // Fails with IllegalStateException when state() was never called before the model is
        // added.
        if (!setStates.get(0)) {
            throw new IllegalStateException("A value is required for setState");
        }
    }

    @Override
    protected int getDefaultLayout() {
        // The view is constructed in buildView, so no layout resource exists to return.
        throw new UnsupportedOperationException("Layout resources are unsupported for views created programmatically.");
    }

    @Override
    public void bind(PointsProgressView object) {
        super.bind(object);
        object.setState(state);
        object.setListener(listener);
    }

    @Override
    public PointsProgressView buildView(ViewGroup parent) {
        PointsProgressView view = new PointsProgressView(parent.getContext());
        view.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }


    @Override
    public ReferralPointsItemModel key(CharSequence key) {
        // The key serves as the Epoxy id that identifies this row when the list is diffed.
        super.id(key);
        return this;
    }

    @Override
    public ReferralPointsItemModel listener(View.OnClickListener listener) {
        // onMutation precedes the assignment so Epoxy can refuse edits to a model already in a
        // controller.
        onMutation();
        this.listener = listener;
        return this;
    }

    @Override
    public ReferralPointsItemModel state(Pair<Integer, Integer> state) {
        if (state == null) {
            throw new IllegalArgumentException("state cannot be null");
        }
        // Sets the flag that addTo checks for the required state.
        setStates.set(0);
        onMutation();
        this.state = state;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ReferralPointsItemModel)) return false;
        if (!super.equals(o)) return false;
        ReferralPointsItemModel that = (ReferralPointsItemModel) o;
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
        // Two different non-null listeners compare equal, because only their presence is checked.
        return (listener == null) == (that.listener == null);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (onBind != null ? 1 : 0);
        result = 31 * result + (onUnbind != null ? 1 : 0);
        result = 31 * result + (onVisibilityChanged != null ? 1 : 0);
        result = 31 * result + (onVisibilityStateChanged != null ? 1 : 0);
        result = 31 * result + (state != null ? state.hashCode() : 0);
        // Listeners and hooks contribute only 1 or 0 by presence, matching how equals treats them.
        result = 31 * result + (listener != null ? 1 : 0);
        return result;
    }

    @Override
    public ReferralPointsItemModel id(long id) {
        super.id(id);
        return this;
    }

    @Override
    public void bind(PointsProgressView object, EpoxyModel previousModel) {
        // Without a previous model of this type there is no baseline, so everything is bound.
        if (!(previousModel instanceof ReferralPointsItemModel)) {
            bind(object);
            return;
        }

        ReferralPointsItemModel that = (ReferralPointsItemModel) previousModel;

        super.bind(object);
        // The state is pushed only when it differs; e.g. (5, 20) after (4, 20) calls setState,
        // while an equal pair does not.
        if (state != null ? !state.equals(that.state) : that.state != null) {
            object.setState(state);
        }
        // The listener is re-set only when it changes between null and non-null.
        if ((listener == null) != (that.listener == null)) {
            object.setListener(listener);
        }
    }

    @Override
    protected int getViewType() {
        return 0;
    }

    @Override
    public int getSpanSize(int totalSpanCount, int position, int itemCount) {
        // Always takes the full row, e.g. 4 of 4 columns.
        return totalSpanCount;
    }

    @Override
    public void handlePostBind(PointsProgressView object, int position) {
        // Running the listener first lets the following check catch any change it makes to the
        // model.
        if (onBind != null) {
            onBind.onModelBound(this, object, position);
        }
        validateStateHasNotChangedSinceAdded("The model was changed during the bind call.", position);

    }

    @Override
    public void handlePreBind(EpoxyViewHolder holder, PointsProgressView object, int position) {
        // Detects changes made after addTo but before the adapter binds the view.
        validateStateHasNotChangedSinceAdded("The model was changed between being added to the controller and being bound.", position);
    }

    @Override
    public void onVisibilityStateChanged(int id, PointsProgressView object) {
        if (onVisibilityChanged != null) {
            onVisibilityChanged.onVisibilityStateChanged(this, object, id);
        }
        super.onVisibilityStateChanged(id, object);
    }

    @Override
    public void onVisibilityChanged(float percentVisibleHeight, float percentVisibleWidth, int offsetHeight, int offsetWidth, PointsProgressView object) {
        if (onVisibilityStateChanged != null) {
            onVisibilityStateChanged.onVisibilityChanged(this, object, percentVisibleHeight, percentVisibleWidth, offsetHeight, offsetWidth);
        }
        super.onVisibilityChanged(percentVisibleHeight, percentVisibleWidth, offsetHeight, offsetWidth, object);
    }

    @Override
    public void unbind(PointsProgressView object) {
        super.unbind(object);
        if (onUnbind != null) {
            onUnbind.onModelUnbound(this, object);
        }
        // Detaching the listener keeps a recycled view from calling back into this model.
        object.setListener(null);
    }

    @Override
    public String toString() {
        return "ReferralPointsItemModel_{" +
                "state_Pair=" + state +
                ", listener_OnClickListener=" + listener +
                "}" + super.toString();
    }
}
