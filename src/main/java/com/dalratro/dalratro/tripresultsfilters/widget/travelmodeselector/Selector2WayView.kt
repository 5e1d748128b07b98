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
 * two vehicle types.
 */
internal class Selector2WayView : TravelModeSelector, BorderStateListener {

    private val className = Selector2WayView::class.java.simpleName

    // --------------------
    // Private Methods
    // --------------------

    /**
     * Fetch the color resource to set on the vehicle views border: white
     * when both vehicles are On, blue when one is On, otherwise silver.
     */
    private fun getBorderColor(newButtonStates: List<ButtonState>) : Int {
        return when {
            // Needs at least two states. [On,On] gives white, [On,Off] or [Off,On] gives blue, and
            // [Off,Off] falls through to silver.
            newButtonStates[0] == ButtonState.On &&
                    newButtonStates[1] == ButtonState.On -> R.color.white
            newButtonStates[0] == ButtonState.On ||
                    newButtonStates[1] == ButtonState.On -> R.color.w_wanderblu
            newButtonStates[0] == ButtonState.Off ||
                    newButtonStates[1] == ButtonState.On -> R.color.w_silver
            else -> R.color.w_silver
        }
    }

    /**
     * Toggle the first button.
     * @param view Vehicle A clicked.
     */
    private fun onVehicleAClick(selector: Selector2WayView, view: View) {
        // Index 0 ties vehicle_a to vehicleTypes[0], buttonViews[0] and the first button state.
        selector.toggleButton(0)
    }

    /**
     * Toggle the second button.
     * @param view Vehicle B clicked.
     */
    private fun onVehicleBClick(selector: Selector2WayView, view: View) {
        // Index 1 ties vehicle_b to vehicleTypes[1], buttonViews[1] and the second button state.
        selector.toggleButton(1)
    }


    /**
     * A concrete view implementation showing travel mode selector
     * controls for two vehicle types.
     *
     * @param listener A filter listener object.
     * @param newButtonState The states of the two buttons.
     * @param vehicleTypes The vehicles to show on this view.
     * @param analytics Flag passed on to the base initializer.
     */
    fun bindSelector(listener: FilterListener,
                     newButtonState : List<ButtonState>,
                     vehicleTypes: ArrayList<String>,
                     analytics: Boolean) {

        // The base initializer runs first, with this view passed as the selector.
        super.initialize(this,listener,newButtonState,vehicleTypes,analytics)

        // Update the A/B vehicle views with their vehicle types.
        bindVehicleView(findViewById<ConstraintLayout>(ViewIds.vehicle_a),vehicleTypes[0])
        // vehicleTypes must hold at least two entries, or this throws IndexOutOfBoundsException.
        bindVehicleView(findViewById(ViewIds.vehicle_b),vehicleTypes[1])

        // The explicit list is ordered in the same order as
        // the vehicles list.
        buttonViews = listOf(
            findViewById(ViewIds.vehicle_a),
            findViewById(ViewIds.vehicle_b)
        )

        // Runs after buttonViews is assigned, so index i of newButtonState lines up with the view
        // at index i.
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
            onVehicleAClick(this, view) }
        findViewById<ConstraintLayout>(ViewIds.vehicle_b).setOnClickListener { view ->
            onVehicleBClick(this,view) }
    }

    // --------------------
    // Border State Methods
    // --------------------

    /**
     * Instantly set the border color.
     * @param newButtonStates The new button state used to select the color.
     */
    override fun setBorderStates(newButtonStates: List<ButtonState>) {
        // Sets the color without comparing to previous states. Used where no animation is wanted.
        findViewById<View>(ViewIds.vehicle_a_vehicle_b_2way_border).setBackgroundResource(getBorderColor(newButtonStates))
    }

    /**
     * Animate the border color when a button state changed.
     * @param newButtonStates The new button state used to select the color.
     */
    override fun setBorderStatesAnimated(newButtonStates: List<ButtonState>) {
        // Compares against the stored _buttonStates. If they already equal the new states, the
        // border is not animated.
        val borderChanged = (_buttonStates[0] != newButtonStates[0] ||
                _buttonStates[1] != newButtonStates[1])
        if (borderChanged) {
            val borderView = findViewById<View>(ViewIds.vehicle_a_vehicle_b_2way_border)
            ButtonAnimator.animateBorder(borderView,getBorderColor(newButtonStates))
        }
    }

}
