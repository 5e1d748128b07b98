/*
 * RateShareView is a ConstraintLayout that runs a short in-app survey on the trips screen. setup
 * stores the host activity, reads two flags from the "Dalratro_feedback" preferences and may open
 * the experience prompt. A positive experience answer leads to the store-rating prompt and a
 * negative one to the feedback prompt. Each final button writes the "feedback_show" flag through
 * saveFeedbackShow, which also animates the panel away, and every choice is sent to
 * AnalyticsManager. Click listeners are only attached after setup has assigned the activity.
 */
package com.dalratro.dalratro.mytrips.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.epoxy.models.ViewIds
import app.analytics.AnalyticsManager
import app.util2.BuildInfo
import app.util2.TextFormatter
import prefs.PreferencesProvider
import com.airbnb.lottie.LottieAnimationView
import com.dalratro.dalratro.R
import io.intercom.android.sdk.Intercom

class RateShareView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Assigned only in setup. It is read when an intent is launched, which can only happen from
     * listeners that setup wires up after this assignment.
     */
    private lateinit var activity: Activity

    /**
     * Returns false only when no activity can handle the intent, and any other exception still
     * propagates. openStoreListing relies on this false result to try its fallback URL.
     */
    private fun startActivitySafely(intent: Intent?): Boolean {
        try {
            activity.startActivity(intent)
            return true
        } catch (e: ActivityNotFoundException) {
            return false
        }
    }

    /**
     * A true value means the prompt appears again on the next setup, while false suppresses it
     * until resetFeedbackPreferences runs. Cancel and postpone write true, and definite answers
     * write false. Every call also hides the panel with animation, so each button that ends a
     * prompt dismisses the view.
     */
    private fun saveFeedbackShow(show: Boolean) {
        val preferences: SharedPreferences = PreferencesProvider.getPreferences(
            context,
            "Dalratro_feedback"
        )
        val editor = preferences.edit()
        editor.putBoolean("feedback_show", show)
        // apply() commits in memory at once and writes to disk asynchronously, so a following
        // setup in the same process already sees the new value.
        editor.apply()
        hideRateView(true)
    }

    private fun openIntercom() {
        val preferences = PreferencesProvider.getPreferences(
            context,
            "Dalratro_intercom"
        )
        // Missing values and a null preferences object both end up as an empty string, which sends
        // the user to the profile form below.
        val name = preferences?.getString("intercom_name", "") ?: ""
        val email = preferences?.getString("intercom_email", "") ?: ""
        // Without a known name and valid e-mail the user is sent to the profile form first
        if (TextUtils.isEmpty(name) || !TextFormatter.isValidEmail(email)) {
            val i = Intent(
                activity,
                com.dalratro.dalratro.profile.ui.IntercomActivity::class.java
            )
            activity.startActivity(i)
            return
        }
        // This is reached only when the stored name is non-empty and the stored e-mail passes
        // TextFormatter.isValidEmail.
        Intercom.client().displayMessenger()
    }

    /**
     * Each track method sends one event with category "my_trips" and action "click". The label
     * names the prompt and the choice, and the last value is empty.
     */
    private fun trackAppExperienceCancelled() {
        AnalyticsManager
            .trackStructuredEvent("my_trips", "click", "app_experience_cancelled", "")
    }

    private fun trackAppExperienceNegative() {
        AnalyticsManager
            .trackStructuredEvent("my_trips", "click", "app_experience_negative", "")
    }

    private fun trackAppExperiencePositive() {
        AnalyticsManager
            .trackStructuredEvent("my_trips", "click", "app_experience_positive", "")
    }

    private fun trackFeedbackCancelled() {
        AnalyticsManager
            .trackStructuredEvent("my_trips", "click", "feedback_cancelled", "")
    }

    private fun trackFeedbackNegative() {
        AnalyticsManager
            .trackStructuredEvent("my_trips", "click", "feedback_negative", "")
    }

    private fun trackFeedbackPositive() {
        AnalyticsManager
            .trackStructuredEvent("my_trips", "click", "feedback_positive", "")
    }

    private fun trackRateAppCancelled() {
        AnalyticsManager
            .trackStructuredEvent("my_trips", "click", "rate_app_cancelled", "")
    }

    private fun trackRateAppNegative() {
        AnalyticsManager
            .trackStructuredEvent("my_trips", "click", "rate_app_negative", "")
    }

    private fun trackRateAppPositive() {
        AnalyticsManager
            .trackStructuredEvent("my_trips", "click", "rate_app_positive", "")
    }

    private fun trackRateAppPostponed() {
        AnalyticsManager
            .trackStructuredEvent("my_trips", "click", "rate_app_postponed", "")
    }

    /**
     * This uses the action "show_feedback" with an empty label, and setup sends it only while
     * "feedback_showed" is still false.
     */
    private fun trackFeedbackShown() {
        AnalyticsManager.trackStructuredEvent("my_trips", "show_feedback", "", "")
    }

    /**
     * Tries the market: scheme first and then the web store page, with the same intent reused. If
     * neither can be handled, a toast is shown and nothing else happens.
     */
    private fun openStoreListing() {
        val packageName = BuildInfo.getPackageName()
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("market://details?id=$packageName")
        if (!startActivitySafely(intent)) {
            intent.data =
                Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
            if (!startActivitySafely(intent)) {
                Toast.makeText(context, "Not available", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Sets "feedback_showed" first so that later setup calls do not send the shown event again.
     * The root and the close button share one cancel listener, so tapping the backdrop counts as a
     * cancel.
     */
    private fun showExperiencePrompt() {
        saveFeedbackShowed(true)
        val onClickListener = View.OnClickListener {
            saveFeedbackShow(true)
            trackAppExperienceCancelled()
        }
        findViewById<RateShareView>(ViewIds.rateShareRoot).setOnClickListener(onClickListener)
        findViewById<ImageView>(ViewIds.closeButton).setOnClickListener(onClickListener)
        findViewById<LottieAnimationView>(ViewIds.positiveExperienceView).setOnClickListener {
            showRatePrompt()
            trackAppExperiencePositive()
        }
        findViewById<LottieAnimationView>(ViewIds.negativeExperienceView).setOnClickListener {
            showFeedbackPrompt()
            trackAppExperienceNegative()
        }
        findViewById<ConstraintLayout>(ViewIds.experiencePromptLayout).visibility = VISIBLE
        // Does nothing if the view is already visible.
        showRateView()
    }

    /**
     * Replaces the root and close listeners so a cancel from here is tracked as feedback_cancelled
     * rather than app_experience_cancelled.
     */
    private fun showFeedbackPrompt() {
        val onClickListener = View.OnClickListener {
            saveFeedbackShow(true)
            trackFeedbackCancelled()
        }
        findViewById<RateShareView>(ViewIds.rateShareRoot).setOnClickListener(onClickListener)
        findViewById<ImageView>(ViewIds.closeButton).setOnClickListener(onClickListener)
        findViewById<AppCompatTextView>(ViewIds.feedbackPositiveButton).setOnClickListener {
            openIntercom()
            // Intercom is opened before the panel starts hiding. The false flag keeps the survey
            // from returning whether or not the user writes anything.
            saveFeedbackShow(false)
            trackFeedbackPositive()
        }
        findViewById<AppCompatTextView>(ViewIds.feedbackNegativeButton).setOnClickListener{
            saveFeedbackShow(false)
            trackFeedbackNegative()
        }
        // INVISIBLE keeps the experience layout's space in the ConstraintLayout while the feedback
        // layout is shown in its place.
        findViewById<ConstraintLayout>(ViewIds.experiencePromptLayout).visibility = INVISIBLE
        findViewById<ConstraintLayout>(ViewIds.feedbackPromptLayout).visibility = VISIBLE
    }

    /**
     * This mirrors showFeedbackPrompt. Postpone writes true exactly like cancel, but it is tracked
     * under its own label.
     */
    private fun showRatePrompt() {
        val onClickListener = View.OnClickListener {
            saveFeedbackShow(true)
            trackRateAppCancelled()
        }
        findViewById<RateShareView>(ViewIds.rateShareRoot).setOnClickListener(onClickListener)
        findViewById<ImageView>(ViewIds.closeButton).setOnClickListener(onClickListener)
        findViewById<AppCompatTextView>(ViewIds.ratePostponeButton).setOnClickListener{
            saveFeedbackShow(true)
            trackRateAppPostponed()
        }
        // The store is opened before the flag is cleared. If no store or browser exists, only the
        // toast marks the failure, and the prompt is still suppressed.
        findViewById<AppCompatTextView>(ViewIds.ratePositiveButton).setOnClickListener{
            openStoreListing()
            saveFeedbackShow(false)
            trackRateAppPositive()
        }
        findViewById<AppCompatTextView>(ViewIds.rateNegativeButton).setOnClickListener{
            saveFeedbackShow(false)
            trackRateAppNegative()
        }
        findViewById<ConstraintLayout>(ViewIds.experiencePromptLayout).visibility = INVISIBLE
        findViewById<ConstraintLayout>(ViewIds.ratePromptLayout).visibility = VISIBLE
    }

    /**
     * Only showExperiencePrompt calls this, and only with true. Only the companion reset puts the
     * flag back to false.
     */
    private fun saveFeedbackShowed(showed: Boolean) {
        val preferences: SharedPreferences = PreferencesProvider.getPreferences(
            context,
            "Dalratro_feedback"
        )
        val editor = preferences.edit()
        editor.putBoolean("feedback_showed", showed)
        editor.apply()
    }

    /**
     * Without animation the view is hidden at once. With animation, the root fades to alpha 0 over
     * 500 ms and becomes GONE when the fade ends, while the bottom panel plays bottom_down and
     * becomes GONE when that ends.
     */
    fun hideRateView(animate: Boolean) {
        if (!animate) {
            visibility = GONE
            return
        }
        findViewById<RateShareView>(ViewIds.rateShareRoot).animate().alpha(0.0f).setDuration(500)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animator: Animator) {
                    findViewById<RateShareView>(ViewIds.rateShareRoot).visibility = GONE
                }
            })
        val animation = AnimationUtils.loadAnimation(context, R.anim.bottom_down)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                findViewById<ConstraintLayout>(ViewIds.bottomPanelLayout).visibility = GONE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        findViewById<ConstraintLayout>(ViewIds.bottomPanelLayout)
            .startAnimation(animation)
    }

    /**
     * The early return avoids restarting the entrance when the view is already shown. Alpha is
     * forced to 0 before the fade so that a view left at 0 by hideRateView fades back in.
     */
    fun showRateView() {
        if (visibility == VISIBLE) return
        val animation = AnimationUtils.loadAnimation(context, R.anim.bottom_up)
        findViewById<ConstraintLayout>(ViewIds.bottomPanelLayout)
            .startAnimation(animation)
        findViewById<ConstraintLayout>(ViewIds.bottomPanelLayout).visibility = VISIBLE
        findViewById<RateShareView>(ViewIds.rateShareRoot).alpha = 0.0f
        findViewById<RateShareView>(ViewIds.rateShareRoot).visibility = VISIBLE
        findViewById<RateShareView>(ViewIds.rateShareRoot).animate().alpha(1.0f).setDuration(500)
            .setListener(null)
    }

    /**
     * Decision example: on first run the defaults are show=true and showed=false, so the event is
     * tracked and the prompt is shown. After a cancel both flags are true, so the prompt reappears
     * without the event. After any definite answer show=false, and nothing is displayed.
     */
    fun setup(activity: Activity) {
        this.activity = activity
        val preferences: SharedPreferences = PreferencesProvider.getPreferences(context, "Dalratro_feedback")
        val show = preferences.getBoolean("feedback_show", true)
        val showed =
            preferences.getBoolean("feedback_showed", false)
        val sharePref: SharedPreferences = PreferencesProvider.getPreferences(context, "Dalratro_askshare")
        sharePref.getBoolean("askshare_show", true)
        if (!showed) {
            trackFeedbackShown()
            if (show) {
                showExperiencePrompt()
            }
        } else if (show) {
            showExperiencePrompt()
        }
    }

    companion object {
        /**
         * Restores the defaults in both preference files, so the next setup behaves like a first
         * run and sends the shown event again. It also sets "askshare_show" back to true.
         */
        fun resetFeedbackPreferences(context: Context) {
            val preferences: SharedPreferences = PreferencesProvider.getPreferences(
                context,
                "Dalratro_feedback"
            )
            var editor = preferences.edit()
            editor.putBoolean("feedback_show", true)
            editor.putBoolean(
                "feedback_showed",
                false
            )
            editor.apply()
            val sharePref: SharedPreferences = PreferencesProvider.getPreferences(context, "Dalratro_askshare")
            editor = sharePref.edit()
            editor.putBoolean("askshare_show", true)
            editor.apply()
        }
    }
}
