/*
 * A modal overlay showing the fare title and terms for one itinerary, read from a
 * TripinfoResponseModel whose result maps itinerary ids to typed fields. After inflation it hides
 * itself and shows a progress spinner in place of the text. showTripinfo fills in the text, swaps
 * the spinner for it, optionally rebuilds the discount rows and animates the panel in. Tapping the
 * backdrop or the close icon runs hidePanel. Child views are found once through getCachedView.
 */
package com.dalratro.dalratro.tripsummary.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import app.analytics.AnalyticsManager
import app.epoxy.models.ViewIds
import com.dalratro.dalratro.R
import com.dalratro.dalratro.model.psearch.PromotionModel
import com.dalratro.dalratro.model.tripinfo.TripinfoResponseModel

class TripinfoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * Found views are kept for the life of this view; ids that are not found are looked up again
     * each time.
     */
    private var viewCache: MutableMap<Int, View> = mutableMapOf<Int, View>()

    fun getCachedView(viewId: Int): View? {
        var view = viewCache.get(viewId)
        if (view == null) {
            view = findViewById<View>(viewId)
            if (view == null) return null

            viewCache.put(viewId, view)
        }

        return view
    }

    private val tag = TripinfoView::class.java.simpleName

    protected override fun onFinishInflate() {
        // Hiding runs as animations, so the overlay reaches GONE only once the fade and slide end.
        super.onFinishInflate()
        hidePanel()
        (getCachedView(ViewIds.tripinfoProgress) as ProgressBar).visibility = View.VISIBLE
        (getCachedView(ViewIds.tripinfoFareTitle) as TextView).visibility = View.GONE
        (getCachedView(ViewIds.tripinfoTerms) as TextView).visibility = View.GONE

        // One listener serves both the backdrop and the close icon.
        val clickListener = View.OnClickListener({ hidePanel() })
        (getCachedView(ViewIds.tripinfoRoot) as TripinfoView).setOnClickListener(clickListener)
        (getCachedView(ViewIds.tripinfoClose) as ImageView).setOnClickListener(clickListener)
    }

    /**
     * Public, so callers can close the overlay too. It sets both the root and the panel to GONE
     * only after their animations end.
     */
    fun hidePanel() {
        // Hide panel
        (getCachedView(ViewIds.tripinfoRoot) as TripinfoView).animate().alpha(0f).setDuration(500).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                (getCachedView(ViewIds.tripinfoRoot) as TripinfoView).visibility = View.GONE
            }
        })

        val bottomDown: Animation = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_down)
        bottomDown.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                (getCachedView(ViewIds.tripinfoPanel) as LinearLayout).visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        (getCachedView(ViewIds.tripinfoPanel) as LinearLayout).startAnimation(bottomDown)
    }

    fun showTripinfo(itineraryId: String?, tripinfo: TripinfoResponseModel?, promoModel: PromotionModel? = null) {
        // Sent before the checks below, so a screen view is recorded even when nothing is shown.
        AnalyticsManager.trackScreenView("Tripinfo Dialog")

        if (null == tripinfo) return
        if (null == itineraryId || itineraryId.length == 0) return
        // Visibility returns to GONE only after the hidePanel fade ends, so calls made during the
        // fade-out are ignored.
        if (this.visibility == VISIBLE) return

        // Each value is a map from field name to an entry with a type and a value.
        val data = tripinfo.result
        if (data.containsKey(itineraryId)) {
            visibility = VISIBLE
            // Only string-typed entries are applied. Otherwise the TextView keeps whatever text it
            // had before.
            if (data.get(itineraryId)!!.containsKey("fareTitle") &&
                    "string".equals(data.get(itineraryId)!!["fareTitle"]?.type)) {
                (getCachedView(ViewIds.tripinfoFareTitle) as TextView).text = data.get(itineraryId)!!["fareTitle"]?.value
            }
            if (data.get(itineraryId)!!.containsKey("termsAndConditions") &&
                    "string".equals(data.get(itineraryId)!!["termsAndConditions"]?.type)) {
                // Html.fromHtml parses the markup, and toString keeps only the plain characters,
                // dropping links and styling.
                val text = Html.fromHtml(data.get(itineraryId)!!["termsAndConditions"]?.value).toString()
                (getCachedView(ViewIds.tripinfoTerms) as TextView).text = text
            }

            (getCachedView(ViewIds.tripinfoProgress) as ProgressBar).visibility = View.GONE
            (getCachedView(ViewIds.tripinfoFareTitle) as TextView).visibility = View.VISIBLE
            (getCachedView(ViewIds.tripinfoTerms) as TextView).visibility = View.VISIBLE
            // Rows are cleared and rebuilt only when a promotion is passed. A call without one
            // leaves the earlier rows in place.
            if (promoModel != null) {
                val discountContainer:LinearLayout = (getCachedView(ViewIds.discounts) as LinearLayout)
                discountContainer.removeAllViews()
               DiscountView.addAutoEnabled(context,  discountContainer, promoModel)
            }

            val bottomUp: Animation = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_up)

            (getCachedView(ViewIds.tripinfoPanel) as LinearLayout).startAnimation(bottomUp)
            (getCachedView(ViewIds.tripinfoPanel) as LinearLayout).visibility = View.VISIBLE
            (getCachedView(ViewIds.tripinfoRoot) as TripinfoView).setAlpha(0f)
            (getCachedView(ViewIds.tripinfoRoot) as TripinfoView).setVisibility(View.VISIBLE)
            (getCachedView(ViewIds.tripinfoRoot) as TripinfoView).animate().alpha(1f).setDuration(500).setListener(null)

        } else if (null != tripinfo.error) {

            val msg = "Error: " + tripinfo.error?.getFirstErrorMessage()

        }
    }
}
