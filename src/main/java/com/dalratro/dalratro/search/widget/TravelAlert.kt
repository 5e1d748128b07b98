/*
 * Shows a travel alert banner with a description, a learn-more link and an optional dismiss
 * control. setup binds one TravelAlertsModel, stores its url for openUrl and wires the click
 * handlers. Tapping the container logs a banner click and opens the url in a Custom Tab. Dismissal
 * is saved under the alert id in a preferences store, and later setup calls for that id hide the
 * banner.
 */
package com.dalratro.dalratro.search.widget

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.analytics.EventTracker
import app.epoxy.models.ViewIds
import prefs.PreferencesProvider
import com.dalratro.dalratro.R
import com.dalratro.dalratro.model.travelalerts.TravelAlertsModel
import androidx.browser.customtabs.CustomTabsIntent as TabIntent

class TravelAlert : ConstraintLayout {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    private val viewCache = HashMap<Int, View?>()

    /**
     * Starts empty, so openUrl does nothing until setup stores a non-empty url.
     */
    private var url: String = ""

    // Looks up a child view by id, caching the result
    fun findCachedViewById(id: Int): View? {
        var view: View? = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) viewCache[id] = view
        }
        return view
    }

    fun setup(alert: TravelAlertsModel) {
        (findCachedViewById(ViewIds.alertDescription) as TextView).text = alert.description

        val l = context.getString(R.string.learn_more) + " ›"
        (findCachedViewById(ViewIds.learnMoreText) as TextView).text = l

        url = alert.url

        findCachedViewById(ViewIds.alertContainer)!!.setOnClickListener { onLearnMoreClicked(alert, this, it) }

        if (alert.dismissable) {
            val prefs = PreferencesProvider.getPreferences(context, PREFS)
            // Reads the same key that onDismissClicked writes, defaulting to false for alerts
            // never dismissed.
            if (prefs.getBoolean(alert.id, false)) {
                visibility = View.GONE
                // The container click handler is already wired, but the banner stays hidden.
                return
            }
            (findCachedViewById(ViewIds.dismissIcon) as ImageView).visibility = View.VISIBLE
            findCachedViewById(ViewIds.dismissButton)!!.setOnClickListener { onDismissClicked(prefs, alert, this, it) }
        } else {
            (findCachedViewById(ViewIds.dismissIcon) as ImageView).visibility = View.INVISIBLE
            // Replaces any dismiss handler from an earlier setup, so a reused view cannot dismiss
            // a non-dismissable alert.
            findCachedViewById(ViewIds.dismissButton)!!.setOnClickListener { }
        }

        // Undoes a GONE left by an earlier dismissal or an earlier setup when the view is bound
        // again.
        visibility = View.VISIBLE
    }

    private fun openUrl() {
        if (url.isEmpty()) return
        val builder = TabIntent.Builder()
        builder.setShowTitle(true)
        val customTabsIntent = builder.build()
        customTabsIntent.launchUrl(context, Uri.parse(url))
    }

    // Event Listeners

    private fun onLearnMoreClicked(alert: TravelAlertsModel, view: TravelAlert, clicked: View) {
        // The click is logged even when the url is empty and nothing opens.
        EventTracker.trackBannerClick(alert.id)
        view.openUrl()
    }

    private fun onDismissClicked(
        settings: SharedPreferences,
        alert: TravelAlertsModel,
        view: TravelAlert,
        clicked: View
    ) {
        val editor = settings.edit()
        editor.putBoolean(alert.id, true)
        // apply saves asynchronously; the flag for this alert id stays true, so setup hides it
        // from then on.
        editor.apply()

        view.visibility = View.GONE
    }

    companion object {
        /**
         * Store name passed to PreferencesProvider; it holds one boolean per dismissed alert id.
         */
        private const val PREFS = "Dalratro_alerts"
    }
}
