/*
 * Drives a row of travel-mode toggle buttons, where each button view holds three child layouts
 * shown one at a time for the Deactivated, Off and On states. initialize stores the listeners,
 * vehicle-type order and reset states, and buttonViews must also be assigned. After that, the
 * methods here change state only through applyButtonStates, which redraws the children against
 * _buttonStates, stores the new list and may report it to analytics. selectorState and
 * numActiveFilters read _buttonStates back and treat a row whose non-deactivated buttons are all
 * On or all Off as every mode selected. bindVehicleView fills in one button's icons and labels by
 * vehicle type.
 */
package app.travelmode.listener

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.analytics.AnalyticsManager
import app.filters.FilterListener
import app.util2.ButtonAnimator
import com.google.gson.Gson
import com.dalratro.dalratro.R
import com.dalratro.dalratro.tripresultsfilters.widget.travelmodeselector.ButtonState

/**
 * Selector of travel modes used in the trip filters, letting the user
 * switch specific travel modes on or off.
 */
open class TravelModeSelector : ConstraintLayout {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Keys in button order; trackFilterClick finds each mode's position here, so until initialize
     * replaces this empty list every mode is reported as false.
     */
    private var vehicleTypes = ArrayList<String>()
    /**
     * Must be assigned before any state is applied; index i is the button for _buttonStates[i],
     * and its children 0, 1 and 2 are the Deactivated, Off and On layouts.
     */
    lateinit var buttonViews: List<ConstraintLayout>
    /**
     * Set only by initialize, so resetButtons and the empty-input path of setInitialState throw if
     * called before it.
     */
    lateinit var resetButtonState: List<ButtonState>
    /**
     * Last applied states, one per button; the redraw methods compare against this list, so it has
     * to describe what is on screen.
     */
    var _buttonStates = listOf(ButtonState.Off, ButtonState.Off, ButtonState.Off)
    var selectorListener: BorderStateListener? = null
    private var returnTrip = false
    private var analyticsEnabled = false
    var listener: FilterListener? = null

    /**
     * Used as the log tag in bindVehicleView.
     */
    open fun getClassName(): String = javaClass.simpleName

    /**
     * countDeactivated here counts On plus Off buttons, so the two counts match exactly when no
     * button is Off; Deactivated buttons are ignored and an empty list returns true.
     */
    private fun hasNoneOff(): Boolean {
        var countOn = 0
        var countDeactivated = 0
        for (status in _buttonStates) {
            if (status == ButtonState.On) {
                countOn++
                countDeactivated++
            }
            if (status == ButtonState.Off) {
                countDeactivated++
            }
        }
        return countDeactivated == countOn
    }

    /**
     * Returns 0 when the non-deactivated buttons are all On or all Off, since selectorState then
     * treats every mode as selected; otherwise the On count. Example: [On, Off, Deactivated] gives
     * countOn 1, countOff 1, countDeactivated 2, so 1.
     */
    val numActiveFilters: Int
        get() {
            var countOn = 0
            var countOff = 0
            var countDeactivated = 0
            for (status in _buttonStates) {
                if (status == ButtonState.On) {
                    countOn++
                    countDeactivated++
                }
                if (status == ButtonState.Off) {
                    countOff++
                    countDeactivated++
                }
            }
            return if (countDeactivated == countOn || countDeactivated == countOff) 0 else countOn
        }

    /**
     * Each mode's flag is taken from selectorState at that mode's position in vehicleTypes, and a
     * mode absent from vehicleTypes is sent as false. Example: vehicleTypes [train, bus] with
     * selectorState [true, false] sends trains true, buses false, flights false, ferries false.
     */
    private fun trackFilterClick(numTrips: Int) {
        if (!analyticsEnabled) return

        val states = selectorState
        val data: MutableMap<String, Any> = HashMap()
        data["buses"] =
            if (vehicleTypes.indexOf("bus") >= 0) states[vehicleTypes.indexOf("bus")] else false
        data["trains"] =
            if (vehicleTypes.indexOf("train") >= 0) states[vehicleTypes.indexOf("train")] else false
        data["flights"] =
            if (vehicleTypes.indexOf("flight") >= 0) states[vehicleTypes.indexOf("flight")] else false
        data["ferries"] =
            if (vehicleTypes.indexOf("ferry") >= 0) states[vehicleTypes.indexOf("ferry")] else false
        data["num_trips"] = numTrips
        data["trip_type"] = tripType
        // The whole map is sent as a single JSON string built by Gson.
        AnalyticsManager.trackStructuredEvent(
            "carrier_filter", "click", "travel_mode",
            Gson().toJson(data)
        )
    }

    private val tripType: String
        get() = if (returnTrip) "return" else "depart"

    /**
     * Builds a fresh list of one Boolean per button; sizes 4 and 3 are handled explicitly and any
     * other size yields two entries.
     */
    val selectorState: ArrayList<Boolean>
        get() {
            var countOn = 0
            var countOff = 0
            var countDeactivated = 0
            for (status in _buttonStates) {
                if (status == ButtonState.On) {
                    countOn++
                    countDeactivated++
                }
                if (status == ButtonState.Off) {
                    countOff++
                    countDeactivated++
                }
            }
            // Treat every mode as selected when all buttons are on or all are off.
            val selected = if (countDeactivated == countOn || countDeactivated == countOff) {
                // Deactivated buttons also read true here. Example: [Off, Deactivated, Off] has
                // countOn 0 and countOff equal to countDeactivated at 2, so the result is [true,
                // true, true].
                if (_buttonStates.size == 4) {
                    ArrayList(listOf(true, true, true, true))
                } else if (_buttonStates.size == 3) {
                    ArrayList(listOf(true, true, true))
                } else {
                    ArrayList(listOf(true, true))
                }
            } else {
                // Mixed case: an entry is true only for On, so Deactivated buttons read as false.
                // Example: [On, Off, Deactivated] gives [true, false, false].
                if (_buttonStates.size == 4) {
                    ArrayList(
                        listOf(
                            _buttonStates[0] == ButtonState.On,
                            _buttonStates[1] == ButtonState.On,
                            _buttonStates[2] == ButtonState.On,
                            _buttonStates[3] == ButtonState.On
                        )
                    )
                } else if (_buttonStates.size == 3) {
                    ArrayList(
                        listOf(
                            _buttonStates[0] == ButtonState.On,
                            _buttonStates[1] == ButtonState.On,
                            _buttonStates[2] == ButtonState.On
                        )
                    )
                } else {
                    ArrayList(listOf(
                            _buttonStates[0] == ButtonState.On,
                            _buttonStates[1] == ButtonState.On))
                }
            }
            return selected
        }

    /**
     * Does nothing while no selectorListener is set.
     */
    private fun setBorderStates(states: List<ButtonState>) {
        if (selectorListener != null) {
            selectorListener!!.setBorderStates(states)
        }
    }

    /**
     * Shows exactly one of the three children per button: 0 for Deactivated, 1 for Off, 2 for On.
     * Only the first states.size buttons are touched, so states must not be longer than
     * buttonViews.
     */
    private fun setButtonStates(states: List<ButtonState>) {
        for (i in states.indices) {
            when (states[i]) {
                ButtonState.On -> {
                    buttonViews[i].getChildAt(0).visibility = GONE
                    buttonViews[i].getChildAt(1).visibility = GONE
                    buttonViews[i].getChildAt(2).visibility = VISIBLE
                }
                ButtonState.Off -> {
                    buttonViews[i].getChildAt(0).visibility = GONE
                    buttonViews[i].getChildAt(1).visibility = VISIBLE
                    buttonViews[i].getChildAt(2).visibility = GONE
                }
                ButtonState.Deactivated -> {
                    buttonViews[i].getChildAt(0).visibility = VISIBLE
                    buttonViews[i].getChildAt(1).visibility = GONE
                    buttonViews[i].getChildAt(2).visibility = GONE
                }
            }
        }
        setBorderStates(states)
    }

    /**
     * Must run before _buttonStates is overwritten, because it animates from the child for each
     * button's old state to the child for its new state; buttons whose state is unchanged are
     * skipped.
     */
    private fun setButtonStatesAnimated(states: List<ButtonState>) {
        for (i in states.indices) {
            if (_buttonStates[i] != states[i]) {
                if (_buttonStates[i] == ButtonState.Off && states[i] == ButtonState.On) {
                    ButtonAnimator.animateTransition(
                        buttonViews[i].getChildAt(1),
                        buttonViews[i].getChildAt(2)
                    )
                } else if (_buttonStates[i] == ButtonState.Off && states[i] == ButtonState.Deactivated) {
                    ButtonAnimator.animateTransition(
                        buttonViews[i].getChildAt(1),
                        buttonViews[i].getChildAt(0)
                    )
                } else if (_buttonStates[i] == ButtonState.On && states[i] == ButtonState.Off) {
                    ButtonAnimator.animateTransition(
                        buttonViews[i].getChildAt(2),
                        buttonViews[i].getChildAt(1)
                    )
                } else if (_buttonStates[i] == ButtonState.On && states[i] == ButtonState.Deactivated) {
                    ButtonAnimator.animateTransition(
                        buttonViews[i].getChildAt(2),
                        buttonViews[i].getChildAt(0)
                    )
                } else if (_buttonStates[i] == ButtonState.Deactivated && states[i] == ButtonState.On) {
                    ButtonAnimator.animateTransition(
                        buttonViews[i].getChildAt(0),
                        buttonViews[i].getChildAt(2)
                    )
                } else if (_buttonStates[i] == ButtonState.Deactivated && states[i] == ButtonState.Off) {
                    ButtonAnimator.animateTransition(
                        buttonViews[i].getChildAt(0),
                        buttonViews[i].getChildAt(1)
                    )
                }
            }
        }
        // Unlike setButtonStates, this notifies the border listener through its animated method.
        if (selectorListener != null) {
            selectorListener!!.setBorderStatesAnimated(states)
        }
    }

    /**
     * Tracking is off by default, so trackFilterClick sends nothing until this is called with
     * true.
     */
    fun setAnalyticsEnabled(analyticsEnabled: Boolean) {
        this.analyticsEnabled = analyticsEnabled
    }

    fun resetButtons() {
        // Animated, so it relies on _buttonStates matching the screen; resetButtonState must
        // already be set by initialize.
        applyButtonStates(resetButtonState, true)
    }

    /**
     * Applies the button states and notifies listeners, if necessary.
     *
     * @param newButtonState
     * The new button states.
     * @param animated
     * True if the state transition should be animated. False for instantaneous.
     */
    fun applyButtonStates(newButtonState: List<ButtonState>, animated: Boolean) {
        // The redraw has to come before the assignment below, since setButtonStatesAnimated reads
        // the previous _buttonStates.
        if (animated) {
            setButtonStatesAnimated(newButtonState)
        } else {
            setButtonStates(newButtonState)
        }
        // Stores the caller's list itself, not a copy.
        _buttonStates = newButtonState

        // Track the click together with the current number of trips
        val totalTrips = if (listener == null) null else listener!!.getTripCount()
        // With no listener nothing is tracked, though the new states are already drawn and stored.
        if (totalTrips == null) return

        trackFilterClick(totalTrips)
    }

    /**
     * Initializes the selector with its listeners, vehicle types and reset state.
     *
     * @param selectorListener
     * An object to respond to border state changes.
     * @param listener
     * The filter listener that provides the number of trips.
     * @param newButtonState
     * The button states used when resetting.
     * @param vehicleTypes
     * A list of String keys for each travelmode available.
     */
    fun initialize(
        selectorListener: BorderStateListener,
        listener: FilterListener,
        newButtonState: List<ButtonState>,
        vehicleTypes: ArrayList<String>,
        returnTrip: Boolean
    ) {
        // Only stores values; it draws nothing and changes no button state. The order of
        // vehicleTypes must match the order of the buttons for analytics to report the right
        // modes.
        this.selectorListener = selectorListener
        this.listener = listener
        this.vehicleTypes = vehicleTypes
        this.returnTrip = returnTrip
        resetButtonState = newButtonState
    }

    fun bindVehicleView(view: ConstraintLayout, vehicleType: String) {
        val white: Int
        val iron: Int
        val disabledIron: Int
        @StringRes val labelResource: Int
        // The Deactivated and Off layouts receive the same iron drawable and the On layout the
        // white one.
        when (vehicleType) {
            "flight" -> {
                white = R.drawable.plane_white
                iron = R.drawable.plane_iron
                disabledIron = R.drawable.plane_iron
                labelResource = R.string.tripfilters_travelmode_flights
            }
            "train" -> {
                white = R.drawable.train_white
                iron = R.drawable.train_iron
                disabledIron = R.drawable.train_iron
                labelResource = R.string.tripfilters_travelmode_trains
            }
            "bus" -> {
                white = R.drawable.bus_white
                iron = R.drawable.bus_iron
                disabledIron = R.drawable.bus_iron
                labelResource = R.string.tripfilters_travelmode_buses
            }
            "ferry" -> {
                white = R.drawable.ferry_white
                iron = R.drawable.ferry_iron
                disabledIron = R.drawable.ferry_iron
                labelResource = R.string.tripfilters_travelmode_ferries
            }
            else -> {
                // Unknown types return before any child is changed, leaving the view as it was.
                Log.e(getClassName(), "Unsupported vehicle type: $vehicleType")
                return
            }
        }
        // Each state layout must hold an image at child 1 and a text view at child 2, or the casts
        // below throw; the order 0, 1, 2 matches Deactivated, Off, On in setButtonStates.
        val label = context.getString(labelResource)
        // Setup 'deactivated'
        with(view.getChildAt(0) as ConstraintLayout) {
            (getChildAt(1) as AppCompatImageView).apply {
                contentDescription = label
                setImageResource(iron)
            }
            (getChildAt(2) as AppCompatTextView).apply { setText(label) }
        }
        // Setup 'off'
        with(view.getChildAt(1) as ConstraintLayout) {
            (getChildAt(1) as AppCompatImageView).apply {
                contentDescription = label
                setImageResource(disabledIron)
            }
            (getChildAt(2) as AppCompatTextView).apply {
                setText(label)
            }
        }
        // Setup 'on'
        with(view.getChildAt(2) as ConstraintLayout) {
            (getChildAt(1) as AppCompatImageView).apply {
                contentDescription = label
                setImageResource(white)
            }
            (getChildAt(2) as AppCompatTextView).apply {
                setText(label)
            }
        }
    }

    /**
     * Flips only between Off and On; a Deactivated button returns without applying or tracking
     * anything. index must be within _buttonStates.
     */
    fun toggleButton(index: Int) {
        val newButtonState = _buttonStates.toMutableList()
        if (_buttonStates[index] == ButtonState.Off) {
            newButtonState[index] = ButtonState.On
        } else if (_buttonStates[index] == ButtonState.On) {
            newButtonState[index] = ButtonState.Off
        } else {
            return
        }
        applyButtonStates(newButtonState, true)
    }

    /**
     * Restores the selected travel modes from a saved filter state.
     */
    fun setInitialState(activeVehicleFilter: ArrayList<Boolean>) {
        // An empty filter falls back to the reset states, applied with animation through
        // resetButtons.
        if (activeVehicleFilter.isEmpty()) {
            resetButtons()
            return
        }
        // Create a copy of the current button states and then perform set operations on the copy.
        val buttonState = _buttonStates.toMutableList()
        // Only Off buttons are turned On: an On button stays On even when its flag is false, and
        // Deactivated buttons never change. Indices 0 and 1 are always read, so the filter needs
        // at least two entries, plus one per further button.
        if (activeVehicleFilter[0] && buttonState[0] == ButtonState.Off) {
            buttonState[0] = ButtonState.On
        }
        if (activeVehicleFilter[1] && buttonState[1] == ButtonState.Off) {
            buttonState[1] = ButtonState.On
        }
        if (_buttonStates.size >= 3) {
            if (activeVehicleFilter[2] && buttonState[2] == ButtonState.Off) buttonState[2] = ButtonState.On
        }
        if (_buttonStates.size == 4) {
            if (activeVehicleFilter[3] && buttonState[3] == ButtonState.Off) buttonState[3] = ButtonState.On
        }
        // Applied without animation, which still sends an analytics event when a listener is set.
        applyButtonStates(buttonState, false)
        // If no button is left Off, the row is replaced by the reset states. Example: current
        // [Off, Off, Deactivated] with filter [true, true, false] becomes [On, On, Deactivated],
        // which has no Off, so resetButtonState is applied.
        if (hasNoneOff()) {
            applyButtonStates(resetButtonState, false)
            _buttonStates = resetButtonState
        }
    }
}
