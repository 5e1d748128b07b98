/*
 * Renders three time-of-day toggle buttons (indices 0, 1 and 2) and the two borders between
 * neighbouring buttons, and reports which times are selected. Each button shows one of its first
 * three children depending on its ButtonState, and each border's colour depends on the states of
 * the two buttons beside it. Clicks, bind, setInitialState and resetButtons all go through
 * applyButtonStates, which renders the new states immediately or with crossfades, stores them, and
 * then sends an analytics event if tracking is on and the listener returns a trip count.
 * onFinishInflate must run before any state is applied, because it fills buttonViews.
 */
package com.dalratro.dalratro.tripresultsfilters.widget

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.dalratro.dalratro.R
import app.filters.FilterListener
import app.analytics.AnalyticsManager
import app.util2.ButtonAnimator
import com.dalratro.dalratro.tripresultsfilters.model.*

class TimeSelectorView @JvmOverloads constructor(
        context: Context,
        attributeSet: AttributeSet?,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attributeSet, defStyleAttr) {

	// Supplies the trip count that applyButtonStates needs before it sends analytics; while null,
	// no event is sent.
	var listener: FilterListener? = null
	// Gates trackFilterAnalytics; set only through enableTracking.
	private var trackingEnabled = false

	// Deactivated buttons ignore clicks and are excluded from the counts in isAllOn,
	// getNumActiveFilters and getSelectorState.
	enum class ButtonState {
		Deactivated, Off, On
	}

	// Maps view ids to views already found, so repeated lookups skip findViewById.
	private val viewCache = mutableMapOf<Int, View>()
	// Holds the morning, daytime and evening buttons in that order, matching the indices of
	// buttonStates.
	private lateinit var buttonViews: List<ConstraintLayout>

	// Holds the states currently shown; the animated renderers read it as the previous state, so
	// it is replaced only after rendering.
	private var buttonStates: List<ButtonState> = mutableListOf(
			ButtonState.Off, ButtonState.Off, ButtonState.Off)

	private var returnTrip = false

	// States given to the last bind call; resetButtons fails if bind has not run first.
	private lateinit var resetButtonState: List<ButtonState>

	// The view's background must be a ColorDrawable or the cast throws; toColor is a colour
	// resource id, not a colour value.
	private fun animateBackgroundColor(view: View, toColor: Int) {
		val cdrawable = view.background as ColorDrawable
		val fromColor = cdrawable.color
		val targetColor = ContextCompat.getColor(context, toColor)

		if (fromColor == targetColor) {
			return
		}

		// Fades from the current colour to the target over 200 ms, interpolating ARGB channels and
		// repainting the background on each frame.
		val animator = ValueAnimator.ofObject(ArgbEvaluator(), fromColor,
				targetColor).setDuration(200)
		animator.addUpdateListener { animation ->
			view.setBackgroundColor(animation.animatedValue as Int)
		}
		animator.start()
	}


	// True when every button that is not Deactivated is On, and also when all three are
	// Deactivated. For example, [On, Deactivated, On] gives true and [On, Off, Deactivated] gives
	// false.
	fun isAllOn(): Boolean {
		var numOn = 0
		var numActive = 0
		for (a in buttonStates) {
			if (a == ButtonState.On) { numOn++; numActive++ }
			if (a == ButtonState.Off) { numActive++ }
		}
		return if (numActive == numOn) {
			true
		} else {
			false
		}
	}

	fun enableTracking(enabled: Boolean) {
		trackingEnabled = enabled
	}

	// Animates back to the states from the last bind and reports analytics in the same way a click
	// does.
	fun resetButtons() {
		applyButtonStates(resetButtonState, true)
	}

	fun bind(listener: FilterListener,
	         newButtonState: List<ButtonState>,
	         returnTrip: Boolean) {
		this.listener = listener
		this.returnTrip = returnTrip
		resetButtonState = newButtonState
		// Binding shows its states without animation.
		applyButtonStates(newButtonState, false)
	}

	fun setTripCounts(morningCount: Int, daytimeCount: Int, eveningCount: Int) {
		setMorningCount(morningCount)
		setDaytimeCount(daytimeCount)
		setEveningCount(eveningCount)
	}

	// Returns 0 when all non-deactivated buttons share one state, because then nothing narrows the
	// results; otherwise it returns how many are On. For example, [On, Off, Off] gives num 3,
	// numOn 1 and numOff 2, so the result is 1.
	fun getNumActiveFilters(): Int {
		var num = 0
		var numOn = 0
		var numOff = 0
		for (a in buttonStates) {
			if (a == ButtonState.On) { numOn++; num++ }
			if (a == ButtonState.Off) { numOff++; num++}
		}
		val allArrdots = num == numOn || num == numOff
		return if (allArrdots) { 0 } else { numOn }
	}

	/**
	 * Returns which times of day are selected; when every button is in the same state all are reported as selected
	 */
	fun getSelectorState(): TimeFilterState<Boolean, Boolean, Boolean> {
		var total =0
		var numActive = 0
		var numDisabled = 0
		for (a in buttonStates) {
			if (a == ButtonState.On) { total++; numActive++ }
			if (a == ButtonState.Off) { total++; numDisabled++ }
		}
		// For example, [Deactivated, On, On] gives total 2, which equals numActive, so all three
		// are reported true. [On, Off, Deactivated] is mixed and gives (true, false, false); a
		// Deactivated button is always false in the mixed case.
		val allArrdots = total == numActive || total == numDisabled
		return if (allArrdots) {
			TimeFilterState(true, true, true )
		} else {
			TimeFilterState(buttonStates[0] == ButtonState.On, buttonStates[1] == ButtonState.On, buttonStates[2] == ButtonState.On )
		}
	}

	override fun onFinishInflate() {
		super.onFinishInflate()
		(findCachedView(R.id.morning_filter_button) as ConstraintLayout).setOnClickListener { toggleButton(0) }
		(findCachedView(R.id.daytime_filter_button) as ConstraintLayout).setOnClickListener { toggleButton(1) }
		(findCachedView(R.id.evening_filter_button) as ConstraintLayout).setOnClickListener { toggleButton(2) }
		buttonViews = listOf(
				findCachedView(R.id.morning_filter_button) as ConstraintLayout,
				findCachedView(R.id.daytime_filter_button) as ConstraintLayout,
				findCachedView(R.id.evening_filter_button) as ConstraintLayout)
		// Draws the default all-Off states without animation, since there are no earlier states to
		// crossfade from.
		applyButtonStates(buttonStates, false)
	}

	// When all three flags are equal, the states are left as they are. Otherwise the call only
	// promotes Off buttons whose flag is true to On. It never turns a button Off and never changes
	// a Deactivated button, so (true, false, true) over [Off, Off, Deactivated] becomes [On, Off,
	// Deactivated].
	fun setInitialState(activeTimeFilter: TimeFilterState<Boolean, Boolean, Boolean>) {
		val (morning, afternoon, evening) = activeTimeFilter
		if (morning == afternoon && afternoon == evening) {
			return
		}
		val newButtonStates = buttonStates.toMutableList()
		if (morning && newButtonStates[0] == ButtonState.Off) {
			newButtonStates[0] = ButtonState.On
		}
		if (afternoon && newButtonStates[1] == ButtonState.Off) {
			newButtonStates[1] = ButtonState.On
		}
		if (evening && newButtonStates[2] == ButtonState.Off) {
			newButtonStates[2] = ButtonState.On
		}
		applyButtonStates(newButtonStates, false)
	}

	// Colours the border between button i and button next: white when both are On, the blue colour
	// when exactly one is On, and silver otherwise.
	private fun borderColorRes(i: Int, next: Int, states: List<ButtonState>): Int {
		return when {
			states[i] == ButtonState.On && states[next] == ButtonState.On -> {
				R.color.white
			}
			states[i] == ButtonState.On || states[next] == ButtonState.On -> {
				R.color.w_wanderblu
			}
			states[i] == ButtonState.Off || states[next] == ButtonState.Off -> {
				R.color.w_silver
			}
			else -> {
				R.color.w_silver
			}
		}
	}

	// Records the effective selection from getSelectorState rather than the raw states, so an
	// all-Off selection is logged as all true.
	private fun trackFilterAnalytics(numberTrips: Int) {
		if (!trackingEnabled) { return }
		val selectorState = getSelectorState()
		val filters = HashMap<String, Any?>()
		filters["morning"] = selectorState.morning
		filters["afternoon"] = selectorState.afternoon
		filters["evening"] = selectorState.evening
		filters["num_trips"] = numberTrips
		filters["trip_type"] = getTripType()
		// The map is serialized with Gson into a JSON string and sent as the event's value.
		val filtersJson = Gson().toJson(filters)
		AnalyticsManager.trackStructuredEvent("carrier_filter", "click","travel_time", filtersJson)
	}

	private fun applyButtonStates(buttonStates: List<ButtonState>, isAnimated: Boolean) {
		if (isAnimated) {
			setButtonStatesAnimated(buttonStates)
		} else {
			setButtonStates(buttonStates)
		}
		// Must follow rendering, because setButtonStatesAnimated and setBorderStatesAnimated
		// compare the new states against this field.
		this.buttonStates = buttonStates
		// Returns before any analytics when there is no listener or it returns no trip count.
		val numberTrips = listener?.tripCount() ?: return
		trackFilterAnalytics(numberTrips)
	}

	// Works on a copy, so the stored states still hold the old values when the animated renderer
	// compares them.
	private fun toggleButton(index: Int) {
		val newButtonStates = buttonStates.toMutableList()
		if (buttonStates[index] == ButtonState.Off) {
			newButtonStates[index] = ButtonState.On
		} else if (buttonStates[index] == ButtonState.On) {
			newButtonStates[index] = ButtonState.Off
		} else {
			// deactivated
			return
		}
		applyButtonStates(newButtonStates, true)
	}

	// Each count setter formats the count with the same string resource into three labels.
	private fun setDaytimeCount(count: Int) {
		val str = resources.getString(R.string.quaridex_auto_body)
		(findCachedView(R.id.label_morning_od) as TextView).text = String.format(str, count)
		(findCachedView(R.id.label_morning_do) as TextView).text = String.format(str, count)
		(findCachedView(R.id.label_morning) as TextView).text = String.format(str, count)
	}

	private fun setEveningCount(count: Int) {
		val str = resources.getString(R.string.quaridex_auto_body)
		(findCachedView(R.id.label_evening_od) as TextView).text = String.format(str, count)
		(findCachedView(R.id.label_evening_do) as TextView).text = String.format(str, count)
		(findCachedView(R.id.label_evening) as TextView).text = String.format(str, count)
	}

	private fun setMorningCount(count: Int) {
		val str = resources.getString(R.string.quaridex_auto_body)
		(findCachedView(R.id.label_night_od) as TextView).text = String.format(str, count)
		(findCachedView(R.id.label_night_do) as TextView).text = String.format(str, count)
		(findCachedView(R.id.label_night) as TextView).text = String.format(str, count)
	}

	private fun getTripType(): String {
		return if (returnTrip) {
			"return"
		} else {
			"depart"
		}
	}

	// Sets both border colours immediately, whatever their previous colours were.
	private fun setBorderStates(buttonStates: List<ButtonState>) {
		val morningAfternoonBgRes = borderColorRes(0, 1, buttonStates)
		val afternoonEveningBgRes = borderColorRes(1, 2, buttonStates)
		findCachedView(R.id.morning_daytime_border)!!.setBackgroundResource(morningAfternoonBgRes)
		findCachedView(R.id.daytime_evening_border)!!.setBackgroundResource(afternoonEveningBgRes)
	}

	// Animates only the borders next to a button whose state changed. Changing button 1 therefore
	// updates both borders, while changing button 0 updates only the first.
	private fun setBorderStatesAnimated(buttonStates: List<ButtonState>) {
		val morningState = buttonStates[0]
		val afternoonState = buttonStates[1]
		val eveningState = buttonStates[2]
		val morningStateChanged = this.buttonStates[0] != morningState
		val afternoonStateChanged = this.buttonStates[1] != afternoonState
		val eveningStateChanged = this.buttonStates[2] != eveningState
		if (morningStateChanged || afternoonStateChanged) {
			val morningAfternoonBgRes = borderColorRes(0, 1, buttonStates)
			val morningAfternoonBorder = findCachedView(R.id.morning_daytime_border)!!
			animateBackgroundColor(morningAfternoonBorder, morningAfternoonBgRes)
		}
		if (afternoonStateChanged || eveningStateChanged) {
			val afternoonEveningBgRes = borderColorRes(1, 2, buttonStates)
			val afternoonEveningBorder = findCachedView(R.id.daytime_evening_border)!!
			animateBackgroundColor(afternoonEveningBorder, afternoonEveningBgRes)
		}
	}

	// Child 0 is the deactivated view, child 1 the off view and child 2 the on view; exactly one
	// of them is left visible.
	private fun setButtonStates(states: List<ButtonState>) {
		// iterate through the buttons
		for ((i, state) in states.withIndex()) {
			when (state) {
				ButtonState.Deactivated -> {
					buttonViews[i].getChildAt(0).visibility = View.VISIBLE
					buttonViews[i].getChildAt(1).visibility = View.GONE
					buttonViews[i].getChildAt(2).visibility = View.GONE
				}
				ButtonState.On -> {
					buttonViews[i].getChildAt(0).visibility = View.GONE
					buttonViews[i].getChildAt(1).visibility = View.GONE
					buttonViews[i].getChildAt(2).visibility = View.VISIBLE
				}
				ButtonState.Off -> {
					buttonViews[i].getChildAt(0).visibility = View.GONE
					buttonViews[i].getChildAt(1).visibility = View.VISIBLE
					buttonViews[i].getChildAt(2).visibility = View.GONE
				}
			}
		}
		setBorderStates(states)
	}

	/**
	 * Crossfade from one state to another
	 * Keeps track of previous state to know which states to transition between
	 * Also sets the border colors based on results
	 *
	 * @param newStates the new states to set the buttons / borders to
	 */
	private fun setButtonStatesAnimated(newStates: List<ButtonState>) {
		// iterate through the buttons
		for ((i, state) in newStates.withIndex()) {
			// Unchanged buttons are skipped, so no crossfade runs for them.
			if (buttonStates[i] == newStates[i]) { continue }
			when {
				// change from off to on
				buttonStates[i] == ButtonState.Off && state == ButtonState.On -> {
					// Each branch crossfades from the child of the old state to the child of the
					// new state, using the same child indices as setButtonStates.
					ButtonAnimator.crossFade(
							buttonViews[i].getChildAt(1),
							buttonViews[i].getChildAt(2)
					)
				}
				// Change from off to deactivated
				buttonStates[i] == ButtonState.Off && state == ButtonState.Deactivated -> {
					ButtonAnimator.crossFade(
							buttonViews[i].getChildAt(1),
							buttonViews[i].getChildAt(0)
					)
				}
				buttonStates[i] == ButtonState.On && state == ButtonState.Off -> {
					ButtonAnimator.crossFade(
							buttonViews[i].getChildAt(2),
							buttonViews[i].getChildAt(1)
					)
				}
				buttonStates[i] == ButtonState.On && state == ButtonState.Deactivated -> {
					ButtonAnimator.crossFade(
							buttonViews[i].getChildAt(2),
							buttonViews[i].getChildAt(0)
					)
				}
				buttonStates[i] == ButtonState.Deactivated && state == ButtonState.On -> {
					ButtonAnimator.crossFade(
							buttonViews[i].getChildAt(0),
							buttonViews[i].getChildAt(2)
					)
				}
				buttonStates[i] == ButtonState.Deactivated && state == ButtonState.Off -> {
					ButtonAnimator.crossFade(
							buttonViews[i].getChildAt(0),
							buttonViews[i].getChildAt(1)
					)
				}
			}
		}
		// Runs while this.buttonStates still holds the old states, which the border animation
		// needs in order to detect changes.
		setBorderStatesAnimated(newStates)
	}

	// Only views that are found get cached, so an id with no view is looked up again on every call
	// and returns null.
	private fun findCachedView(viewRes: Int): View? {
		var view = viewCache[viewRes]
		if (view == null) {
			view = findViewById<View>(viewRes)
			if (view != null) {
				viewCache[viewRes] = view
			}
		}
		return view
	}
}
