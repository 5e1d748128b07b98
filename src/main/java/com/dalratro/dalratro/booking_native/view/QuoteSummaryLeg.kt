/*
 * Renders one leg of a booking quote summary as a vertical layout, showing the route, local
 * departure and arrival times, the leg price, fee lines, notices, a leg total and an optional
 * trip-info bar. Each call to bindLeg clears and re-shows the containers, then fills them from the
 * MultiTripModel and, when present, the matching trip in the QuoteSummaryModel, so one instance
 * can be bound again for another leg. Child views are reached through findCachedView, which keeps
 * findViewById results in viewCache. A tap on the trip-info bar or link logs an analytics event
 * with the carrier id parsed from the trip id, then asks the activity to show trip info.
 */
package com.dalratro.dalratro.booking_native.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.analytics.AnalyticsManager
import app.cache.CarrierCache
import app.cache.CurrencyManager
import app.epoxy.models.ViewIds
import app.util2.ContextUtils
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.dalratro.dalratro.R
import com.dalratro.dalratro.booking_native.ui.NativeBookingActivity
import com.dalratro.dalratro.model.booking.QuoteSummaryModel
import com.dalratro.dalratro.model.booking.TripsItemModel
import com.dalratro.dalratro.model.psearch.MultiTripModel
import com.dalratro.dalratro.model.tripinfo.TripinfoResponseModel
import com.dalratro.dalratro.tripsummary.view.DiscountView
import io.github.inflationx.calligraphy3.CalligraphyUtils
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.TimeZone
import ui.alert.AlertView
import ui.alert.AlertViewModel
import styling.SnackbarStyler

class QuoteSummaryLeg @JvmOverloads constructor(context: Context, attrs: AttributeSet?=null, defStyle: Int=0)
  : LinearLayout(context, attrs, defStyle) {

  /**
   * Filled lazily by findCachedView. Only found views are stored, so an id that is missing from
   * the layout is looked up again on every call.
   */
  val viewCache : MutableMap<Int, View> = mutableMapOf()
  private val TAG = QuoteSummaryLeg::class.java.simpleName

  /**
   * Every cached lookup is cast or unwrapped directly, so the inflated layout must contain each
   * ViewIds entry used here. legNumber is compared with legCount: when they are equal, this is the
   * last leg and its divider is hidden.
   */
  fun bindLeg(
    quoteSummaryModel: QuoteSummaryModel?,
    multiTrip: MultiTripModel,
    legNumber: Int, legCount:Int,
    isDeparture: Boolean,
    tripinfomodel: TripinfoResponseModel?,
    tripType: Int,
    ac: NativeBookingActivity) {

    val tripDetailsView = findCachedView(ViewIds.discounts)
    val discountsLayout = tripDetailsView as LinearLayout
    // The later branches only hide views or add children. Clearing the containers and making every
    // section visible here stops state from a previous bind from carrying into this one.
    discountsLayout.removeAllViews()
    (findCachedView(ViewIds.feesContainer) as LinearLayout).removeAllViews()
    (findCachedView(ViewIds.noticesContainer) as LinearLayout).removeAllViews()
    (findCachedView(ViewIds.feesContainer) as LinearLayout).visibility = View.VISIBLE
    (findCachedView(ViewIds.noticesContainer) as LinearLayout).visibility = View.VISIBLE
    findCachedView(ViewIds.detailsContainer)!!.visibility = View.VISIBLE
    findCachedView(ViewIds.legDivider)!!.visibility = View.VISIBLE
    (findCachedView(ViewIds.totalLabel) as TextView).visibility = View.VISIBLE
    (findCachedView(ViewIds.totalPrice) as TextView).visibility = View.VISIBLE

    val departureString: String // Combined "cityname, statename[, country]"
    val arrivalString: String // Combined "cityname, statename[, country]"

    // Example: a leg from Boston, MA, US to Montreal, QC, CA crosses countries, so it gets
    // "Boston, MA, US". A domestic departure with an empty state is just "Boston".
    if (multiTrip.depart_country == multiTrip.arrive_country) {
      // leg is domestic
      // remove country, only print cityname and state
      // if state is missing, only print cityname
      if (multiTrip.depart_state.isNullOrEmpty()) {
        departureString = multiTrip.depart_cityname
      } else {
        departureString = arrayOf(multiTrip.depart_cityname, multiTrip.depart_state).joinToString(", ")
      }

      if (multiTrip.arrive_state.isNullOrEmpty()) {
        arrivalString = multiTrip.arrive_cityname
      } else {
        arrivalString = arrayOf(multiTrip.arrive_cityname, multiTrip.arrive_state).joinToString(", ")
      }

    } else {
      //  leg is international
      // print cityname, state, country
      // if state is missing, only print cityname and country
      if (multiTrip.depart_state.isNullOrEmpty()) {
        departureString = arrayOf(multiTrip.depart_cityname, multiTrip.depart_country).joinToString(", ")
      } else {
        departureString = arrayOf(multiTrip.depart_cityname, multiTrip.depart_state, multiTrip.depart_country).joinToString(", ")
      }

      if (multiTrip.arrive_state.isNullOrEmpty()) {
        arrivalString = arrayOf(multiTrip.arrive_cityname, multiTrip.arrive_country).joinToString(", ")
      } else {
        arrivalString = arrayOf(multiTrip.arrive_cityname, multiTrip.arrive_state, multiTrip.arrive_country).joinToString(", ")
      }

    }

    // The formatter works in UTC because the times below already have the local offset added.
    // Formatting in UTC then shows the local wall-clock time without the device zone shifting it
    // again.
    val dateFormat = SimpleDateFormat(context.getString(R.string.nativebooking_return_summary_date_format), ContextUtils.getLocale(context))
    dateFormat.timeZone = TimeZone.getTimeZone("UTC")

    // The UTC seconds plus the offset in hours times 3600 give local seconds, and the result is
    // scaled to milliseconds. Example: 1_700_000_000 with offset -5 becomes 1_699_982_000 seconds,
    // which is 1_699_982_000_000 ms.
    val departTime: String =
      dateFormat.format(Date((multiTrip.depart_datetime_utc + multiTrip.depart_timezone_offset * 3600).toLong() * 1000)) + ", " + multiTrip.depart_name
    val arrivalTime: String =
      dateFormat.format(Date((multiTrip.arrive_datetime_utc + multiTrip.arrive_timezone_offset * 3600).toLong() * 1000)) + ", " + multiTrip.arrive_name

    (findCachedView(ViewIds.departCity) as TextView).text = departureString
    (findCachedView(ViewIds.departTime) as TextView).text = departTime
    (findCachedView(ViewIds.arriveCity) as TextView).text = arrivalString
    (findCachedView(ViewIds.arriveTime) as TextView).text = arrivalTime

    // This running total starts from the leg price and has each fee added to it. The leg price
    // label shows the price without fees, while the total label shows it with fees. Example: a
    // price of 40.00 with fees of 2.50 and 1.00 gives a total of 43.50.
    var multiTripPrice = BigDecimal(0.00)


    (findCachedView(ViewIds.legPrice) as TextView).text = CurrencyManager.formatPrice(context, multiTrip.multiTripPrice)
    multiTripPrice = multiTrip.multiTripPrice

    if (quoteSummaryModel != null) {
      val quoteSummaryTrip = quoteSummaryModel.getTrip(multiTrip.trip_id)
      // A promoted leg gets the promo colour, a bold font and its promos in the discounts
      // container. Otherwise the colour and a regular font are set explicitly, because a rebound
      // view may still carry promo styling.
      if (multiTrip.hasPromotion()) {
        (findCachedView(ViewIds.legPrice) as TextView).setTextColor(ContextCompat.getColor(context, R.color.w_promocode_text_color))
        CalligraphyUtils.applyFontToTextView(ac, (findCachedView(ViewIds.legPrice) as TextView), "fonts/Proxima-Nova-Bold.otf")
        // multipromos
        DiscountView.addPromos(ac, findCachedView(ViewIds.discounts) as LinearLayout, quoteSummaryTrip!!.promos)
      } else {
        (findCachedView(ViewIds.legPrice) as TextView).setTextColor(ContextCompat.getColor(context, R.color.w_obsidian))
        CalligraphyUtils.applyFontToTextView(ac, (findCachedView(ViewIds.legPrice) as TextView), "fonts/Proxima-Nova-Regular.otf")
      }

      quoteSummaryTrip?.lineItems?.let { lineItems ->
          for (lineItem in lineItems) {
              // Each line item inflates its own row, which is added to the fees container. Its
              // price is also added to the running total.
              val fees_and_taxes = View.inflate(context, R.layout.field_fees_and_taxes, null)
              val feeName = fees_and_taxes.findViewById<TextView>(R.id.feeItem)
              val feePrice = fees_and_taxes.findViewById<TextView>(R.id.feeItemPrice)
              val feeIcon = fees_and_taxes.findViewById<ImageView>(R.id.feeIcon)
              feeIcon.visibility =
                  if (lineItem.id == "dalratro_booking_fee") {
                  View.VISIBLE
                  } else {
                  View.GONE
                  }
              feeName.text = lineItem.label
              feePrice.text = CurrencyManager.formatPrice(context, lineItem.getFeePrice())
              feeIcon.setOnClickListener({ v: View ->
                  val snackbar = Snackbar
                  .make(
                  feeIcon,
                  context.getString(R.string.taxes_and_fees_description),
                  Snackbar.LENGTH_LONG
              )
                  SnackbarStyler.style(snackbar)
                  .show()
              })
              feeName.text = lineItem.label
              feePrice.text = CurrencyManager.formatPrice(context, lineItem.getFeePrice())
              multiTripPrice = multiTripPrice.add(lineItem.getFeePrice())
              (findCachedView(ViewIds.feesContainer) as LinearLayout).addView(fees_and_taxes)
            }
        }

      // Loop and add notices
      quoteSummaryTrip?.notices?.let { notices ->
        for(notice in notices ) {
          // Each notice is preceded by an empty layout with an 8dp top margin, which spaces the
          // alerts apart.
          val spacer = LinearLayout(context)
          val spaceBetweenParams =  LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT)
          spaceBetweenParams.setMargins(0,  ContextUtils.dpToPx(context, 8f), 0, 0);
          spacer.layoutParams = spaceBetweenParams
          (findCachedView(ViewIds.noticesContainer) as LinearLayout).addView(spacer)

          val alertView = AlertView(context)
          alertView.bind(AlertViewModel.fromNotice(
notice))
          (findCachedView(ViewIds.noticesContainer) as LinearLayout).addView(alertView)

        }
      }

      // Cleanup
      if ((findCachedView(ViewIds.feesContainer) as LinearLayout).childCount == 0) {
        (findCachedView(ViewIds.feesContainer) as LinearLayout).visibility = View.GONE
      }
      // An empty container is hidden so it takes no space. This can happen when the trip has no
      // line items or no notices, or when the trip is not found in the summary.
      if ((findCachedView(ViewIds.noticesContainer) as LinearLayout).childCount == 0) {
        (findCachedView(ViewIds.noticesContainer) as LinearLayout).visibility = View.GONE
      }
    } else {
      // Without a quote summary, the details and fees are hidden. The notices container stays
      // visible, but it holds nothing because it was cleared above.
      findCachedView(ViewIds.detailsContainer)!!.visibility = View.GONE
      (findCachedView(ViewIds.feesContainer) as LinearLayout).visibility = View.GONE
    }


    // Hide line for last leg
    if (legNumber == legCount) {
      findCachedView(ViewIds.legDivider)!!.visibility = View.GONE
    }

    // Example: a return with legCount 2 and legNumber 2 uses the return-leg format string with 2
    // filled in. A single-leg direction uses the plain departure or return total string instead.
    val totalLabel: String = if (isDeparture) {
      if (legCount == 1) {
        context.getString(R.string.nativebooking_depart_total)
      } else {
        String.format(context.getString(R.string.nativebooking_depart_leg), legNumber)
      }
    } else {
      if (legCount == 1) {
        context.getString(R.string.nativebooking_return_total)
      } else {
        String.format(context.getString(R.string.nativebooking_return_leg), legNumber)
      }
    }

    (findCachedView(ViewIds.totalLabel) as TextView).text = totalLabel
    (findCachedView(ViewIds.totalPrice) as TextView).text= CurrencyManager.formatPrice(context, multiTripPrice)

    // For a departure with tripType 1, the leg total is hidden. The details container is also
    // hidden when the summary has no matching trip, or when that trip has no line items and no
    // notices.
    if(isDeparture && tripType == 1){
      (findCachedView(ViewIds.totalLabel) as TextView).visibility = GONE
      (findCachedView(ViewIds.totalPrice) as TextView).visibility = GONE

      val quoteSummaryTrip: TripsItemModel? = quoteSummaryModel?.getTrip(multiTrip.trip_id)
      if (quoteSummaryTrip == null) {
        findCachedView(ViewIds.detailsContainer)!!.visibility = View.GONE
      } else {
        if (quoteSummaryTrip!!.lineItems.isEmpty() && quoteSummaryTrip!!.notices.isEmpty()) {
          // hide the container view
          findCachedView(ViewIds.detailsContainer)!!.visibility = View.GONE
        }
      }

    }

    //Setup trip info bar and trip info dialogue
    val carrier = CarrierCache.getCarrier(multiTrip.carrier)
    val tripinfoFare = carrier?.supplementalinfo?.tripinfo
    // This is null when the carrier, its supplemental info or its trip info is missing. The test
    // against true treats that the same as an empty list.
    val hasTripinfoFares = tripinfoFare?.isNotEmpty()

    if(hasTripinfoFares == true){
      (findCachedView(ViewIds.tripInfoIcon) as ImageView).visibility = View.VISIBLE
      // The bar and the link share one listener, so both log the same event and open the same trip
      // info.
      val listener = {v: View -> onTripInfoClick(this, multiTrip, ac, v) }
      findCachedView(ViewIds.tripInfoBar)!!.setOnClickListener(listener)
      findCachedView(ViewIds.tripInfoLink)!!.setOnClickListener(listener)

      (findCachedView(ViewIds.fareTitle) as TextView).text = ""

      // The fare title was reset to empty just above, so it is filled only when the response has
      // an entry for this trip id with a "fareTitle" key. After that, the leg price text is copied
      // into the bar and the standalone price is hidden.
      if(tripinfomodel != null && tripinfomodel!!.result != null && (tripinfomodel!!.result!!.containsKey(multiTrip.trip_id))){

        if((tripinfomodel!!.result)!![multiTrip.trip_id]?.containsKey("fareTitle")!!){
          (findCachedView(ViewIds.fareTitle) as TextView).text = (tripinfomodel!!.result)!![multiTrip.trip_id]?.get("fareTitle")?.value
        }
      }

      (findCachedView(ViewIds.tripInfoPrice) as TextView).text = (findCachedView(ViewIds.legPrice) as TextView).text
      (findCachedView(ViewIds.tripInfoContainer) as RelativeLayout).visibility = View.VISIBLE
      (findCachedView(ViewIds.legPrice) as TextView).visibility = View.GONE

    } else {
      (findCachedView(ViewIds.tripInfoContainer) as RelativeLayout).visibility = View.GONE
      (findCachedView(ViewIds.legPrice) as TextView).visibility = View.VISIBLE
    }

  }
    /**
     * Returns the cached view when there is one. Otherwise it calls findViewById and caches any
     * non-null result, so a null return means the id is absent from this layout.
     */
    fun findCachedView(id: Int): View? {
        var view = viewCache.get(id)
        if (view == null) {
            view = findViewById<View>(id)
            if (view != null) {
                viewCache.put(id, view)
            }
        }
        return view

    }

  /**
   * The third comma-separated field of trip_id is sent as the carrier id. The event is tracked
   * before the activity is asked to show trip info.
   */
  private fun onTripInfoClick(quoteSummaryLeg: QuoteSummaryLeg, multiTripModel: MultiTripModel, activity:NativeBookingActivity, v:View) {

    var tripIdStr = multiTripModel.trip_id
    var tripInfoParts: Triple<String, String, String> = quoteSummaryLeg.parseCsvFields(tripIdStr)
    var carrierId = tripInfoParts.third
      quoteSummaryLeg.trackTripDetailsClick(multiTripModel.trip_id, carrierId)

    activity.showTripinfo(multiTripModel.trip_id)
  }

  /**
   * A string with fewer than three fields gives three empty strings, and any fields after the
   * third are ignored. Example: "a,b,c,d" gives ("a", "b", "c"), while "a,b" gives ("", "", "").
   */
  private fun parseCsvFields(triplegids: String): Triple<String, String, String> {
    val split = triplegids.split(',')
    if (split.size < 3) {
      return Triple("", "", "")
    }
    return Triple(
      split[0],
      split[1],
      split[2]
    )
  }

  /**
   * The two ids are serialized with Gson into a JSON object with the keys trip_id and carrier_id.
   * That object is passed as the data of a structured "native_booking" click event.
   */
  private fun trackTripDetailsClick(mTripId:String, carrierId:String) {
    val analyticsHashMap: HashMap<String, String> = HashMap<String, String>()
    analyticsHashMap["trip_id"] = mTripId
    analyticsHashMap["carrier_id"] = carrierId
    val analyticsData : String = Gson().toJson(analyticsHashMap)
    AnalyticsManager.trackStructuredEvent("native_booking", "click", "trip_info_details", analyticsData)
    }

}
