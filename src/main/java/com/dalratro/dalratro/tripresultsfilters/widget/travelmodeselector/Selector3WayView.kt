package com.dalratro.dalratro.tripresultsfilters.widget.travelmodeselector

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import app.util2.ButtonAnimator
import com.dalratro.dalratro.R
import app.filters.FilterListener
import app.epoxy.models.ViewIds
import app.travelmode.listener.BorderStateListener
import app.travelmode.listener.TravelModeSelector

/**
 * A concrete view implementation of travel mode selector supporting
 * three vehicle types.
 */
internal class Selector3WayView : TravelModeSelector, BorderStateListener {

    private val className = Selector3WayView::class.java.simpleName

    // --------------------
    // Private Methods
    // --------------------

    /**
     * Fetch the color resource to set on the border between vehicles [i,j]:
     * white when both are On, blue when one is On, otherwise silver.
     * @return The resolved color resource
     */
    private fun getBorderColor(i: Int, j: Int, newButtonStates: List<ButtonState>) : Int {
        // Needs valid indices i and j. For states [Off,On,On], (0,1) gives blue and (1,2) gives
        // white; two Off buttons give silver.
        return when {
            newButtonStates[i] == ButtonState.On &&
                    newButtonStates[j] == ButtonState.On -> R.color.white
            newButtonStates[i] == ButtonState.On ||
                    newButtonStates[j] == ButtonState.On -> R.color.w_wanderblu
            newButtonStates[i] == ButtonState.Off ||
                    newButtonStates[j] == ButtonState.On -> R.color.w_silver
            else -> R.color.w_silver
        }
    }

    /**
     * Toggle the first button.
     * @param view Vehicle A clicked.
     */
    private fun onVehicleAClick(selector3WayView: Selector3WayView, view: View) {
        // Index 0 ties vehicle_a to vehicleTypes[0], buttonViews[0] and the first button state.
        selector3WayView.toggleButton(0)
    }

    /**
     * Toggle the second button.
     * @param view Vehicle B clicked.
     */
    private fun onVehicleBClick(selector3WayView: Selector3WayView, view: View) {
        // Index 1 ties vehicle_b to vehicleTypes[1], buttonViews[1] and the second button state.
        selector3WayView.toggleButton(1)
    }

    /**
     * Toggle the third button.
     * @param view Vehicle C clicked.
     */
    private fun onVehicleCClick(selector3WayView: Selector3WayView, view: View) {
        // Index 2 ties vehicle_c to vehicleTypes[2], buttonViews[2] and the third button state.
        selector3WayView.toggleButton(2)
    }

    /**
     * A concrete view implementation showing travel mode selector
     * controls for three vehicle types.
     *
     * @param listener A filter listener.
     * @param newButtonState The states of the three buttons.
     * @param vehicleTypes The vehicles to show on this view.
     * @param animateAnalytics Flag passed on to the base initializer.
     */
    fun bindSelector(listener: FilterListener,
                     newButtonState : List<ButtonState>,
                     vehicleTypes: ArrayList<String>,
                     animateAnalytics: Boolean) {

        // The base initializer runs first, with this view passed as the selector.
        super.initialize(this, listener, newButtonState, vehicleTypes, animateAnalytics)

        // Update the A/B/C vehicle views with their vehicle types.
        bindVehicleView(findViewById<ConstraintLayout>(ViewIds.vehicle_a),vehicleTypes[0])
        bindVehicleView(findViewById(ViewIds.vehicle_b),vehicleTypes[1])
        // vehicleTypes must hold at least three entries, or this throws IndexOutOfBoundsException.
        bindVehicleView(findViewById(ViewIds.vehicle_c),vehicleTypes[2])

        // The explicit list is ordered in the same order as
        // the vehicles list.
        buttonViews = listOf(
            findViewById(ViewIds.vehicle_a),
            findViewById(ViewIds.vehicle_b),
            findViewById(ViewIds.vehicle_c)
        )

        // Runs after buttonViews is assigned, so state index i lines up with the view at index i.
        applyButtonStates(newButtonState,false)
    }

    // --------------------
    // Lifecycle Methods
    // --------------------

    /**
     * Constructor.
     */
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int = 0)
            : super(context,attrs,defStyle) {

    }

    /**
     * Get the class name for the button.
     * @return The simple class name of the class.
     */
    override fun getClassName(): String {
        return className
    }

    /**
     * Set the click listeners once the view is inflated.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<ConstraintLayout>(ViewIds.vehicle_a).setOnClickListener { view ->
            onVehicleAClick(this, view)
        }
        findViewById<ConstraintLayout>(ViewIds.vehicle_b).setOnClickListener { view ->
            onVehicleBClick(this,view)
        }
        findViewById<ConstraintLayout>(ViewIds.vehicle_c).setOnClickListener { view ->
            onVehicleCClick(this, view)
        }
    }

    // --------------------
    // Border State Methods
    // --------------------

    /**
     * Instantly set the border colors.
     * @param newButtonStates The new button state used to select the color.
     */
    override fun setBorderStates(newButtonStates: List<ButtonState>) {
        // Borders connect, A,  B, C
        findViewById<View>(ViewIds.vehicle_a_vehicle_b_3way_border).setBackgroundResource(getBorderColor(0,1,newButtonStates))
        // The A/B border takes its color from buttons 0 and 1, and the B/C border from buttons 1
        // and 2. For example, [On,Off,On] makes both borders blue.
        findViewById<View>(ViewIds.vehicle_b_vehicle_c_3way_border).setBackgroundResource(getBorderColor(1,2,newButtonStates))
    }

    /**
     * Animate the border colors next to changed buttons.
     * @param newButtonStates The new button state used to select the color.
     */
    override fun setBorderStatesAnimated(newButtonStates: List<ButtonState>) {
        // Each flag compares one stored state in _buttonStates with its new state. Unchanged
        // states leave their borders alone.
        val borderABChanged     = (_buttonStates[0] != newButtonStates[0])
        val borderBCChanged     = (_buttonStates[1] != newButtonStates[1])
        val borderCChanged      = (_buttonStates[2] !=  newButtonStates[2])
        // The A/B border animates when button 0 or button 1 changed.
        if (borderABChanged || borderBCChanged) {
            var borderView = findViewById<View>(ViewIds.vehicle_a_vehicle_b_3way_border)
            ButtonAnimator.animateBorder(borderView,getBorderColor(0,1,newButtonStates))
        }
        // The B/C border animates when button 1 or button 2 changed. A change to button 1 alone
        // animates both borders; a change to button 2 alone animates only this one.
        if (borderBCChanged || borderCChanged) {
            var borderView = findViewById<View>(ViewIds.vehicle_b_vehicle_c_3way_border)
            ButtonAnimator.animateBorder(borderView,getBorderColor(1,2,newButtonStates))
        }
    }

}
