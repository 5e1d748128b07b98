/*
 * Shows a trip's amenities as an overlay made of a full-size view that fades in and out and a
 * panel, amenities_panel, that slides up from the bottom and back down. Once inflated the view
 * starts hidden. showAnimated reveals it, and tapping the overlay or the close button runs
 * hideAnimated(true). Either setup overload fills the panel by showing one row for each amenity
 * the trip has and hiding the others. Child views are looked up once and then served from a cache
 * keyed by id.
 */
package com.dalratro.dalratro.tripsummary.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import app.analytics.AnalyticsManager
import app.epoxy.models.ViewIds
import com.dalratro.dalratro.R
import com.dalratro.dalratro.model.psearch.MultiTripModel
import com.dalratro.dalratro.model.tix.trips.TripsModel

class AmenitiesView @JvmOverloads constructor(
		context: Context,
		attrs: AttributeSet? = null,
		defStyleAttr: Int = 0)
	: ConstraintLayout(context, attrs, defStyleAttr) {
	/**
	 * Holds views by id after their first lookup, so repeated setup and animation calls skip
	 * findViewById.
	 */
	private val viewCache = mutableMapOf<Int, View>()

	/**
	 * Returns the cached view when it casts to T. Otherwise it looks the view up and stores it,
	 * replacing any cached entry of another type. An id that is not in the hierarchy makes the !!
	 * throw NullPointerException. The cast to T is unchecked.
	 */
	fun <T : View> findCachedView(id: Int): T {
		return viewCache[id] as? T ?: findViewById<T>(id)!!.apply {
			viewCache[id] = this
		}
	}

	override fun onFinishInflate() {
		super.onFinishInflate()

		// Sets this view GONE straight after inflation, without animating, so the overlay stays
		// hidden until showAnimated is called.
		hideAnimated(false)

		// A single listener serves both the overlay and the close button, so tapping either one
		// runs the animated hide.
		val onCloseClicked = View.OnClickListener { hideAnimated(true) }

		findCachedView<AmenitiesView>(ViewIds.amenities_view).setOnClickListener(onCloseClicked)
		findCachedView<ImageView>(ViewIds.close_button).setOnClickListener(onCloseClicked)
	}

	/**
	 * With animate false this view is set GONE at once. With true, the overlay fades to alpha 0
	 * over 500 ms and the panel slides down, and each becomes GONE only when its own animation
	 * ends.
	 */
	fun hideAnimated(animate: Boolean) {
		if (!animate) { //hide view immediately
			//Do a full hide
			visibility = View.GONE
			return
		}

		// The fade leaves alpha at 0, and showAnimated sets alpha to 0 again before fading in, so
		// the two calls stay in step.
		findCachedView<AmenitiesView>(ViewIds.amenities_view).apply {
			//Fade background out & content down
			animate().alpha(0.0f)
					.setDuration(500)
					.setListener(object : AnimatorListenerAdapter() {
		        override fun onAnimationEnd(animation: Animator) {
			        this@AmenitiesView.findCachedView<AmenitiesView>(ViewIds.amenities_view).visibility = View.GONE
		        }
	        })
		}

		//Animate the sliding up panel down
		val animation = AnimationUtils.loadAnimation(context, R.anim.bottom_down)
		// Only the end callback does anything. It hides the panel once the bottom_down slide
		// finishes, so the panel stays visible while it moves.
		animation.setAnimationListener(object : Animation.AnimationListener {
			override fun onAnimationStart(animation: Animation) {}
			override fun onAnimationRepeat(animation: Animation) {}

			override fun onAnimationEnd(animation: Animation) {
                findCachedView<ConstraintLayout>(ViewIds.amenities_panel).visibility = View.GONE
			}
		})

		findCachedView<ConstraintLayout>(ViewIds.amenities_panel).startAnimation(animation)
	}

	/**
	 * Reverses hideAnimated. The panel slides up with bottom_up, and the overlay fades from alpha
	 * 0 to 1 over 500 ms.
	 */
	fun showAnimated() {
		//Track the features dialog as a screen view
		AnalyticsManager.trackScreenView("Features Dialog")

		// The screen view is tracked before this check, so it is recorded even when the dialog is
		// already visible.
		if(visibility == View.VISIBLE) return //Already showing

		val animation = AnimationUtils.loadAnimation(context, R.anim.bottom_up)
		val bottomContentLayout = findCachedView<ConstraintLayout>(ViewIds.amenities_panel)
		bottomContentLayout.startAnimation(animation)
		// The animation starts before visibility is set, but a view animation only draws once the
		// view is visible, so the panel slides in from the start of bottom_up.
		bottomContentLayout.visibility = View.VISIBLE

		findCachedView<AmenitiesView>(ViewIds.amenities_view).apply {
			alpha = 0.0f
			visibility = View.VISIBLE
			// setListener(null) removes the listener set by the hide fade, because the view's
			// animator keeps it. Without this, the end of the fade-in would set the overlay GONE
			// again.
			animate().alpha(1.0f)
					.setDuration(500)
					.setListener(null)
		}
	}

	/**
	 * Each of the 17 rows is visible only when features contains its key. For example, features of
	 * ["wifi", "usb"] shows 2 rows and sets the other 15 to GONE, so no row from an earlier trip
	 * stays visible.
	 */
	fun setup(trip : TripsModel) {
        findCachedView<LinearLayout>(ViewIds.air_conditioning_layout).visibility =
                if (trip.features.contains("air_conditioning")) VISIBLE else GONE
        findCachedView<LinearLayout>(ViewIds.attendant_layout).visibility =
                if (trip.features.contains("attendant")) VISIBLE else GONE
        findCachedView<LinearLayout>(ViewIds.bathroom_layout).visibility =
                if (trip.features.contains("bathroom")) VISIBLE else GONE
        findCachedView<LinearLayout>(ViewIds.beverage_layout).visibility =
                if (trip.features.contains("beverage")) VISIBLE else GONE
        findCachedView<LinearLayout>(ViewIds.extra_legroom_layout).visibility =
                if (trip.features.contains("extra_legroom")) VISIBLE else GONE
        findCachedView<LinearLayout>(ViewIds.free_water_layout).visibility =
                if (trip.features.contains("free_water")) VISIBLE else GONE
        findCachedView<LinearLayout>(ViewIds.games_layout).visibility =
                if (trip.features.contains("games")) VISIBLE else GONE
        findCachedView<LinearLayout>(ViewIds.green_cert_layout).visibility =
                if (trip.features.contains("green_cert")) VISIBLE else GONE
        findCachedView<LinearLayout>(ViewIds.loyalty_reward_layout).visibility =
                if (trip.features.contains("loyalty_reward")) VISIBLE else GONE
        findCachedView<LinearLayout>(ViewIds.meal_layout).visibility =
                if (trip.features.contains("meal")) VISIBLE else GONE
        findCachedView<LinearLayout>(ViewIds.movie_layout).visibility =
                if (trip.features.contains("movie")) VISIBLE else GONE
        findCachedView<LinearLayout>(ViewIds.newspaper_magazine_layout).visibility =
                if (trip.features.contains("newspaper_magazine")) VISIBLE else GONE
        findCachedView<LinearLayout>(ViewIds.power_outlet_layout).visibility =
                if (trip.features.contains("power_outlet")) VISIBLE else GONE
        findCachedView<LinearLayout>(ViewIds.satellite_tv_layout).visibility =
                if (trip.features.contains("satellite_tv")) VISIBLE else GONE
        findCachedView<LinearLayout>(ViewIds.snacks_layout).visibility =
                if (trip.features.contains("snacks")) VISIBLE else GONE
        findCachedView<LinearLayout>(ViewIds.usb_layout).visibility =
                if (trip.features.contains("usb")) VISIBLE else GONE
        findCachedView<LinearLayout>(ViewIds.wifi_layout).visibility =
                if (trip.features.contains("wifi")) VISIBLE else GONE

	}

	/**
	 * Same rows as the string-based overload, driven here by boolean flags. The usb row reads the
	 * usb_power flag, while the other overload looks for the key "usb".
	 */
	fun setup(trip : MultiTripModel) {
        findCachedView<LinearLayout>(ViewIds.air_conditioning_layout).setVisibility(if (trip.features.air_conditioning) VISIBLE else GONE);
        findCachedView<LinearLayout>(ViewIds.attendant_layout).setVisibility(if (trip.features.attendant) VISIBLE else GONE);
        findCachedView<LinearLayout>(ViewIds.bathroom_layout).setVisibility(if (trip.features.bathroom) VISIBLE else GONE);
        findCachedView<LinearLayout>(ViewIds.beverage_layout).setVisibility(if (trip.features.beverage) VISIBLE else GONE);
        findCachedView<LinearLayout>(ViewIds.extra_legroom_layout).setVisibility(if (trip.features.extra_legroom) VISIBLE else GONE);
        findCachedView<LinearLayout>(ViewIds.free_water_layout).setVisibility(if (trip.features.free_water) VISIBLE else GONE);
        findCachedView<LinearLayout>(ViewIds.games_layout).setVisibility(if (trip.features.games) VISIBLE else GONE);
        findCachedView<LinearLayout>(ViewIds.green_cert_layout).setVisibility(if (trip.features.green_cert) VISIBLE else GONE);
        findCachedView<LinearLayout>(ViewIds.loyalty_reward_layout).setVisibility(if (trip.features.loyalty_reward) VISIBLE else GONE);
        findCachedView<LinearLayout>(ViewIds.meal_layout).setVisibility(if (trip.features.meal) VISIBLE else GONE);
        findCachedView<LinearLayout>(ViewIds.movie_layout).setVisibility(if (trip.features.movie) VISIBLE else GONE);
        findCachedView<LinearLayout>(ViewIds.newspaper_magazine_layout).setVisibility(if (trip.features.newspaper_magazine) VISIBLE else GONE);
        findCachedView<LinearLayout>(ViewIds.power_outlet_layout).setVisibility(if (trip.features.power_outlet) VISIBLE else GONE);
        findCachedView<LinearLayout>(ViewIds.satellite_tv_layout).setVisibility(if (trip.features.satellite_tv) VISIBLE else GONE);
        findCachedView<LinearLayout>(ViewIds.snacks_layout).setVisibility(if (trip.features.snacks) VISIBLE else GONE);
        findCachedView<LinearLayout>(ViewIds.usb_layout).setVisibility(if (trip.features.usb_power) VISIBLE else GONE);
        findCachedView<LinearLayout>(ViewIds.wifi_layout).setVisibility(if (trip.features.wifi) VISIBLE else GONE);
	}
}
