/*
 * Callback contract for applying border states to travel mode buttons, either at once or animated.
 */
package app.travelmode.listener

import com.dalratro.dalratro.tripresultsfilters.widget.travelmodeselector.ButtonState

interface BorderStateListener {
    fun setBorderStates (travelModeButtons: List<ButtonState>)
    fun setBorderStatesAnimated (travelModeButtons: List<ButtonState>)
}
