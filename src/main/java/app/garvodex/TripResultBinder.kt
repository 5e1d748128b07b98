/*
 * Builds one expandable trip-result card from a MultiTripModel. createTripView inflates
 * item_quaridex and wraps it in a TripResultHolder, which caches the child views. It then runs the
 * bind steps for stations, times, transfers, vehicle icons, rating, price, promotion rows and the
 * expanded leg view. The four date formatters are shared object state set by createTripView, so
 * bindTimes and bindTripLeg work only after it has run. Shown times are UTC seconds shifted by an
 * hour offset and then formatted in UTC, which yields local clock time.
 */
package app.garvodex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.dalratro.dalratro.R
import com.dalratro.dalratro.model.psearch.MultiTripModel
import com.dalratro.dalratro.model.psearch.PromotionDefinitionModel
import com.dalratro.dalratro.model.psearch.PromotionModel
import com.dalratro.dalratro.model.psearch.StatsModel
import com.dalratro.dalratro.model.stations.StationResponseModel
import com.dalratro.dalratro.model.tix.trips.TripsModel
import com.dalratro.dalratro.routeinformation.ui.RouteInformationActivity
import com.dalratro.dalratro.tripsummary.ui.TripSummaryActivity
import com.dalratro.dalratro.tripsummary.view.AmenitiesView
import com.dalratro.dalratro.tripsummary.view.DiscountView

import app.epoxy.models.ViewIds
import app.analytics.AnalyticsManager
import app.analytics.EventTracker
import app.cache.CarrierCache
import app.cache.CurrencyManager
import app.util2.BuildInfo
import app.util2.ContextUtils
import app.util2.DateUtils
import app.util2.TextFormatter

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import java.math.BigDecimal
import java.math.MathContext
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Singleton whose formatter fields are shared by every card built through it. Each createTripView
 * call replaces them with formatters built from that call's context strings and locale.
 */
@Suppress("RemoveRedundantQualifierName")
object TripResultBinder {

  /**
   * Time-of-day formatter built from quaridex_time_format in the context locale with a UTC zone.
   * bindTimes and bindTripLeg read it, so it must be set before either runs, or the lateinit
   * access throws.
   */
  private lateinit var mSimpleDateFormat: SimpleDateFormat
  /**
   * Formats the shifted departure as an unpadded 0-23 hour, which bindTimes parses back to an Int
   * for the day-overflow count.
   */
  private lateinit var mHourFormat: SimpleDateFormat
  /**
   * Formats the two-digit minute of the shifted departure, which bindTimes parses back to an Int.
   */
  private lateinit var mMinFormat: SimpleDateFormat
  /**
   * Date-only formatter from mytrips_date_format. bindTripLeg compares a leg's formatted start and
   * end dates with it to decide whether to show an arrival date.
   */
  private lateinit var mDateFormat: DateFormat

  /**
   * Sets the destination group's visibility and attaches the click handler for that state. Both
   * branches set a listener, so the group ends with one handler matching its visibility.
   */
  private fun bindDestinationGroup(holder: TripResultHolder, hideDestination: Boolean) {
    if (hideDestination) {
      holder.getDestinationCityGroup().visibility = View.GONE
      holder.getDestinationCityGroup().setOnClickListener {
        TripResultBinder.onDestinationGroupClickHidden(it)
      }
    } else {
      holder.getDestinationCityGroup().visibility = View.VISIBLE
      holder.getDestinationCityGroup().setOnClickListener {
        TripResultBinder.onDestinationGroupClick(it)
      }
    }
  }

  /**
   * Origin counterpart of bindDestinationGroup. hideOrigin true makes the group GONE and picks the
   * hidden-state handler; false makes it VISIBLE with the normal handler.
   */
  private fun bindOriginGroup(holder: TripResultHolder, hideOrigin: Boolean) {
    if (hideOrigin) {
      holder.getOriginCityGroup().visibility = View.GONE
      holder.getOriginCityGroup().setOnClickListener {
        TripResultBinder.onOriginGroupClickHidden(
          it
        )
      }
    } else {
      holder.getOriginCityGroup().visibility = View.VISIBLE
      holder.getOriginCityGroup().setOnClickListener {
        TripResultBinder.onOriginGroupClick(
          it
        )
      }
    }
  }

  /**
   * Replaces the expanded card's leg views with a fresh one for this trip. Clearing first keeps
   * leg views from stacking if this runs twice on the same holder, and scheduleAmenities relies on
   * the leg being child 0.
   */
  private fun rebuildLegs(
    c: Context,
    holder: TripResultHolder,
    trip: MultiTripModel
  ) {
    holder.getExpandedSearchCardTrip().removeAllViews()
    TripResultBinder.addTripLeg(c, holder, trip)
  }

  /**
   * Starts the card collapsed, then lets the details pill switch between collapsed and expanded.
   */
  private fun bindExpandToggle(holder: TripResultHolder, trip: MultiTripModel) {
    TripResultBinder.collapseTrip(holder, trip)
    holder.getDetailsPill().setOnClickListener {
      TripResultBinder.onDetailsPillClick(holder, trip, it)
    }
  }

  /**
   * Uses the expanded card's current visibility as the only toggle state. VISIBLE collapses; GONE
   * or INVISIBLE expands.
   */
  private fun onDetailsPillClick(
    holder: TripResultHolder,
    trip: MultiTripModel,
    layout: View
  ) {
    if (holder.getExpandedSearchCard().visibility == View.VISIBLE) {
      TripResultBinder.collapseTrip(holder, trip)
    } else {
      TripResultBinder.expandTrip(holder, trip)
    }
  }

  /**
   * Duration text comes from the trip's hours value, passed through DateUtils.formatHoursDecimal.
   */
  private fun bindDuration(holder: TripResultHolder, trip: MultiTripModel) {
    holder.getDuration().text = DateUtils.formatHoursDecimal(trip.getDurationInHours())
  }

  /**
   * The luxury pill is shown only when the trip's features flag luxury as true.
   */
  private fun bindLuxury(holder: TripResultHolder, trip: MultiTripModel) {
    holder.getLuxuryPill().visibility =
      if (trip.features.luxury) View.VISIBLE else View.GONE
  }

  /**
   * Fills station names and city labels, then decides whether the origin and destination groups
   * are shown. A city label is the city alone when the state is empty, else "city, state", e.g.
   * "Lyon" and "ARA" give "Lyon, ARA".
   */
  private fun bindStations(
    holder: TripResultHolder,
    trip: MultiTripModel,
    showAllStations: Boolean,
    legMozDay: Boolean
  ) {
    // Lookups below read this map by trip_id. It holds no entries when they run, so state comes
    // back null and the exact-match flag falls back to false.
    val legState: Map<String, StatsModel> = HashMap()
    holder.getOriginStation().setText(trip.depart_name)
    if (trip.depart_state.isEmpty()) {
      holder.getOriginCity().setText(trip.depart_cityname)
    } else {
      holder.getOriginCity().text =
        TextUtils.join(", ", arrayOf(trip.depart_cityname, trip.depart_state))
    }
    holder.getDestinationStation().setText(trip.arrive_name)
    if (trip.arrive_state.isEmpty()) {
      holder.getDestinationCity().setText(trip.arrive_cityname)
    } else {
      holder.getDestinationCity().text =
        TextUtils.join(", ", arrayOf(trip.arrive_cityname, trip.arrive_state))
    }
    // With showAllStations true, a null state passes false, so the origin group is shown. With
    // false, createTripView's value, the origin group is hidden.
    if (showAllStations) {
      val state = legState[trip.trip_id]
      TripResultBinder.bindOriginGroup(
        holder,
        if (state != null) state.exactOriginMatch else false
      )
    } else {
      TripResultBinder.bindOriginGroup(holder, true)
    }
    // Same decision for the destination group, driven by legMozDay. false, as createTripView
    // passes it, hides the group; true shows it because the null state yields false.
    if (legMozDay) {
      val state = legState[trip.trip_id]
      TripResultBinder.bindDestinationGroup(
        holder,
        if (state != null) state.exactDestMatch else false
      )
    } else {
      TripResultBinder.bindDestinationGroup(holder, true)
    }
  }

  /**
   * The price is formatted by CurrencyManager from the multi-trip total. The "price" tag differs
   * from the "price_card" tag bindTripLeg puts on leg prices, so the two views can be told apart
   * by tag.
   */
  private fun bindPrice(c: Context, holder: TripResultHolder, trip: MultiTripModel) {
    holder.getPrice().text = CurrencyManager.formatPrice(c, trip.getMultiTripPrice())
    holder.getPrice().tag = "price"
  }

  /**
   * Clears old discount rows before adding, so binding twice does not duplicate them. Without a
   * promotion the whole group collapses to GONE.
   */
  private fun bindPromotions(c: Context, holder: TripResultHolder, trip: MultiTripModel) {
    if (trip.hasPromotion()) {
      holder.getPromocodeGroup().visibility = View.VISIBLE
      holder.getPromocodeGroup().removeAllViews()
      TripResultBinder.addPromotions(c, holder.getPromocodeGroup(), trip)
    } else {
      holder.getPromocodeGroup().visibility = View.GONE
    }
  }

  /**
   * The rating shows only when reviews exist and overall is at least 4.0. For example 3.95 hides
   * the group, and 4.25 shows "4.3". The decimal separator follows the default locale.
   */
  private fun bindRating(holder: TripResultHolder, trip: MultiTripModel) {
    if (trip.reviews == null) {
      holder.getRatingGroup().visibility = View.GONE
    } else if (trip.reviews!!.overall < 4.0) {
      holder.getRatingGroup().visibility = View.GONE
    } else {
      holder.getRatingGroup().visibility = View.VISIBLE
      holder.getRating().text = String.format("%.1f", trip.reviews!!.overall)
    }
  }

  /**
   * Times are converted to local clock text. UTC seconds plus offset hours times 3600 give shifted
   * seconds, times 1000 give millis, and the UTC formatter prints them. For example 36000 with
   * offset -5 gives 18000 s, which shows as 05:00.
   */
  private fun bindTimes(holder: TripResultHolder, trip: MultiTripModel) {
    val millisDepart = (trip.depart_datetime_utc + trip.depart_timezone_offset * 3600).toLong() * 1000
    val departureTime = Date(millisDepart)
    // The format call's result is asserted non-null before use.
    val departureString: String = mSimpleDateFormat.format(departureTime)!!
    // lowercase() uses the invariant locale, so an upper-case meridiem such as "PM" becomes "pm".
    holder.getDepartureTime().text = departureString.lowercase()
    val millisArrive = (trip.arrive_datetime_utc + trip.arrive_timezone_offset * 3600).toLong() * 1000
    val arrivalTime = Date(millisArrive)
    val arrivalString = mSimpleDateFormat.format(arrivalTime)
    holder.getArrivalTime().text = arrivalString.lowercase()
    // The departure's local hour and minute feed the day-overflow count below. Locale.ENGLISH on
    // both formatters keeps these digits parseable by toInt.
    val startHourAsInt: Int = mHourFormat.format(departureTime).toInt()
    val departureMinutes: Int = mMinFormat.format(departureTime).toInt()
    // Counts how many midnights the trip crosses from the departure's local clock plus the
    // duration. Example: departing 22:30 for 3.5 h gives 12,600,000 + 79,200,000 + 1,800,000 =
    // 93,600,000 ms. Divided by 86,400,000 that is 1, so "+1" is shown.
    val elapsedMillis = trip.getDurationInHours() * 3600000 + startHourAsInt * 3600000 + departureMinutes * 60000
    val dayCountDiff = (elapsedMillis / 86400000).toInt()
    // A count of zero hides both the day label and its icon.
    if (dayCountDiff > 0) {
      holder.getArrivalDay().text = "+$dayCountDiff"
      holder.getArrivalDay().visibility = View.VISIBLE
      holder.getArrivalDayIcon().visibility = View.VISIBLE
    } else {
      holder.getArrivalDay().visibility = View.GONE
      holder.getArrivalDayIcon().visibility = View.GONE
    }
  }

  /**
   * Picks the pill text from the transfer count. Exactly 1 uses the singular string, more than 1
   * the plural, and 0 or a negative count the plural string formatted with 0. Formatting uses the
   * default locale.
   */
  private fun bindTransfers(c: Context,
                            holder: TripResultHolder,
                            trip: MultiTripModel) {
    val transfers = trip.getNumTransfers()
    if (transfers == 1) {
      val optionsStr: String = c.getResources().getString(R.string.quaridex_transfer)
      holder.getDirectTripPill().text = java.lang.String.format(optionsStr, transfers)
    } else if (transfers > 1) {
      val optionsStr: String = c.getResources().getString(R.string.quaridex_transfers)
      holder.getDirectTripPill().text = java.lang.String.format(optionsStr, transfers)
    } else {
      val optionsStr: String = c.getResources().getString(R.string.quaridex_transfers)
      holder.getDirectTripPill().text = java.lang.String.format(optionsStr, 0)
    }
  }

  /**
   * Shows one icon per distinct vehicle type, then sets the carrier name and the e-ticket pill.
   * For multi-legged trips, types come only from legs that are not connections. Otherwise they
   * come from the trip itself. A multi-legged trip must have non-null triplegs, or the !! throws.
   */
  private fun bindVehicleTypes(
    c: Context,
    holder: TripResultHolder,
    trip: MultiTripModel
  ) {
    // Clears earlier icons so rebinding does not add a second set.
    holder.getVehicleTypesGroup().removeAllViews()
    val types = ArrayList<String>()
    if (trip.isMultiLegged()) {
      val legs: List<MultiTripModel>? = trip.triplegs
      val onlyLegs: ArrayList<MultiTripModel> = ArrayList()
      for (leg in legs!!) {
        if (!leg.isConnection) {
          onlyLegs.add(leg)
        }
      }
      for (leg in onlyLegs) {
        if (leg.vehicle_types != null) types.addAll(leg.vehicle_types!!)
      }
    } else {
      if (trip.vehicle_types != null) types.addAll(trip.vehicle_types!!)
    }
    // toSet keeps first-seen order, so ["bus","train","bus"] becomes ["bus","train"]. Icons appear
    // in that order.
    val uniqueTypes = types.toSet().toList()
    for (v in uniqueTypes) {
      val params = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
      )
      val img = ImageView(c)
      // A type not listed here still adds an ImageView, with no image, and it still takes part in
      // the margin rule.
      when (v) {
        "flight" -> img.setImageResource(R.drawable.plane_iron)
        "bus" -> img.setImageResource(R.drawable.bus_iron)
        "auto" -> img.setImageResource(R.drawable.car_iron)
        "ferry" -> img.setImageResource(R.drawable.ferry_iron)
        "train" -> img.setImageResource(R.drawable.train_iron)
      }
      // childCount before addView equals this icon's index, so every icon except the last gets an
      // 8 dp right margin. With three types, icons 0 and 1 get the margin and icon 2 does not.
      if (holder.getVehicleTypesGroup().childCount != uniqueTypes.size - 1) {
        params.setMargins(0, 0, ContextUtils.dpToPx(c, 8f), 0)
      }
      img.layoutParams = params
      holder.getVehicleTypesGroup().addView(img)
    }
    // The carrier code "MIX" shows the multiple-carriers string. Any other code is looked up by
    // name in CarrierCache.
    if (trip.carrier == "MIX") {
      holder.getCarrier().text = c.getString(R.string.quaridex_multiple_carriers)
    } else {
      holder.getCarrier().text = CarrierCache.getCarrierName(trip.carrier)
    }
    // The e-ticket pill is visible only when the cached carrier exists and its
    // ticketDelivery.eTicket is true. A missing carrier or a null field hides it.
    holder.getEticketPill().visibility = if (CarrierCache.getCarrier(trip.carrier)?.ticketDelivery
        ?.eTicket == true
    ) {
      View.VISIBLE
    } else {
      View.GONE
    }
  }

  /**
   * Records the transfer-details click, then opens RouteInformationActivity with the leg's
   * trip_id. itinerary_info is added only when the leg reports complete itinerary info, so the
   * receiver must handle its absence.
   */
  private fun openRouteInformation(activity: Activity, leg: MultiTripModel) {
    EventTracker.trackTransferDetailsClick(leg.trip_id, leg.carrier)
    val intent = Intent(activity, RouteInformationActivity::class.java)
    intent.putExtra("trip_id", leg.trip_id)
    if (leg.hasCompleteItineraryInfo()) {
      intent.putExtra("itinerary_info", leg.itinerary_info)
    }
    activity.startActivity(intent)
  }

  /**
   * Fetches the station off the UI thread, then acts on the UI thread. A null response shows a
   * generic error toast; this includes a missing application or API manager. Otherwise it shows a
   * toast naming the app and opens the map app at the station's coordinates.
   */
  private fun openMap(activity: Activity, stationId: String) {
    AnalyticsManager.trackScreenView("Maps Screen")
    doAsync {
      val app = BuildInfo.getDalratroApplication(activity)
      val response: StationResponseModel? = app?.clientAPIManager?.getStation(stationId)
      uiThread {
        if (response == null) {
          val msg = activity.getString(R.string.error_generic_message)
          Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        } else {
          val pleasewaitstr =
              activity.getString(R.string.tripsummary_station)
          val pleasewait =
            java.lang.String.format(pleasewaitstr, activity.getString(R.string.dalratro_app_name))
          Toast.makeText(activity, pleasewait, Toast.LENGTH_SHORT).show()
          // A missing result or location ends the callback quietly after the toast, and no map
          // opens. A missing name falls back to an empty label.
          val station = response.result ?: return@uiThread
          val stationLocation = station.loc ?: return@uiThread
          val stationName = station.name ?: ""
          ContextUtils.openMapsLocation(activity, stationLocation.lat, stationLocation.lng, stationName)
        }
      }
    }
  }

  /**
   * The context must be an Activity, or the cast throws ClassCastException. Passing the trip as
   * both firstTrip and leg makes bindTripLeg take its first branch: both map pins are visible and
   * the route line is solid at both ends.
   */
  private fun addTripLeg(c: Context,
                         holder: TripResultHolder,
                         trip: MultiTripModel) {
    TripResultBinder.bindTripLeg(c as Activity, holder, trip, trip)
  }

  /**
   * Defers amenity binding by posting it to the leg's amenities view, because showAmenityIcon
   * reads view widths that are only meaningful once laid out. The child at index must exist, or
   * getChildAt returns null and the lookup throws.
   */
  private fun scheduleAmenities(
    holder: TripResultHolder, trip: MultiTripModel,
    index: Int
  ) {
    val legView = holder.getExpandedSearchCardTrip().getChildAt(index)
    legView.findViewById<LinearLayout>(ViewIds.amenities).post {
      TripResultBinder.applyAmenities(legView, trip)
    }
  }

  /**
   * Runs inside the posted task. It looks up the amenities row in the leg view again and binds it
   * from the trip's feature flags.
   */
  private fun applyAmenities(legView: View, trip: MultiTripModel) {
    val amenities = legView.findViewById<LinearLayout>(ViewIds.amenities)
    TripResultBinder.bindAmenities(amenities, trip)
  }

  /**
   * If any promotion IDs are applied, only those rows are shown, marked applied. Otherwise the
   * auto_enabled IDs are shown as still available. An ID without a definition is skipped.
   */
  private fun addAppliedPromotions(
    c: Context,
    promoGroup: LinearLayout,
    promotions: PromotionModel
  ) {
    if (!promotions.applied.isEmpty()) {
      for (pid in promotions.applied) {
        val pdef =
          promotions.definitions[pid] ?: continue
        TripResultBinder.addPromotionDiscount(c, promoGroup, pdef, true)
      }
    } else {
      for (pid in promotions.auto_enabled) {
        val pdef =
          promotions.definitions[pid] ?: continue
        TripResultBinder.addPromotionDiscount(c, promoGroup, pdef, false)
      }
    }
  }

  /**
   * One definition can add up to two rows, one for a rate and one for an amount. Each row is added
   * only when that part is present and formats to non-empty text.
   */
  private fun addPromotionDiscount(
    c: Context,
    promoGroup: LinearLayout,
    pdef: PromotionDefinitionModel,
    applied: Boolean
  ) {
    val rate = pdef.discount.rate
    if (rate != null) {
      val discountText: String = TripResultBinder.formatRateDiscount(c, rate)
      if (discountText.isNotEmpty()) {
        promoGroup.addView(TripResultBinder.createDiscountView(c, discountText, applied))
      }
    }
    val amount = pdef.discount.amount
    if (amount != null) {
      val discountText: String = TripResultBinder.formatAmountDiscount(c, amount)
      if (discountText.isNotEmpty()) {
        promoGroup.addView(TripResultBinder.createDiscountView(c, discountText, applied))
      }
    }
  }

  /**
   * Adds the single generic "save more" row, with the applied styling when the flag is true.
   */
  private fun addSaveMorePromo(
    c: Context,
    promoGroup: LinearLayout,
    applied: Boolean
  ) {
    val value = c.getString(R.string.quaridex_discount_save_more)
    promoGroup.addView(TripResultBinder.createDiscountView(c, value, applied))
  }

  /**
   * Multi-legged trips get one generic row, marked applied when any promotion is applied.
   * Single-leg trips get one row per applicable definition. Trips with no promotion add nothing.
   */
  private fun addPromotions(
    c: Context,
    promoGroup: LinearLayout,
    trip: MultiTripModel
  ) {
    if (!trip.hasPromotion()) return
    else if (trip.isMultiLegged()) {
      TripResultBinder.addSaveMorePromo(c, promoGroup, trip.hasAppliedPromotion())
    } else {
      val promotions: PromotionModel? = trip.promotions
      if (promotions != null)
        TripResultBinder.addAppliedPromotions(c, promoGroup, promotions)
    }
  }

  /**
   * Inflates one leg row and fills it with times, route labels, carrier, price and pin styling. It
   * wires the leg's click targets and appends the row to the expanded card's trip container.
   * Inflating with a null root drops the layout_ attributes of the row's root, so the container's
   * default params apply on addView.
   */
  private fun bindTripLeg(
    activity: Activity,
    holder: TripResultHolder,
    firstTrip: MultiTripModel,
    leg: MultiTripModel
  ) {
    val legLayout: LayoutInflater = LayoutInflater.from(activity)
    val parent = legLayout.inflate(R.layout.trip_leg_item, null) as LinearLayout
    // The leg's trip_id becomes the row's tag.
    parent.tag = leg.trip_id
    val depCity: String = leg.depart_cityname
    val depState: String = leg.depart_state
    val depCountry: String = leg.depart_country
    val arrCity: String = leg.arrive_cityname
    val arrState: String = leg.arrive_state
    val arrCountry: String = leg.arrive_country

    // Same local-time shift as bindTimes: offset hours become seconds before converting to millis
    // and formatting in UTC.
    val millisDepart = (leg.depart_datetime_utc + leg.depart_timezone_offset * 3600) * 1000
    val timeLegDepart = Date(millisDepart.toLong())
    val timeStrLegDepart = mSimpleDateFormat.format(timeLegDepart)!!
    (parent.findViewById<View>(ViewIds.leg_departure_time) as TextView).text =
      DateUtils.normalizeMeridiem(timeStrLegDepart)

    // The transfer label appears only when the leg has transfers and route details. For 2
    // transfers, quaridex_trsf is formatted with 2. Both other cases hide it.
    val numTransfers = leg.getNumTransfers()
    if (numTransfers > 0 && leg.hasRouteDetails()) {
      (parent.findViewById<View>(ViewIds.leg_transfers) as TextView).text = String.format(
        activity.getString(R.string.quaridex_trsf),
        numTransfers
      )
      parent.findViewById<TextView>(ViewIds.leg_transfers).visibility = View.VISIBLE
    } else if (leg.hasRouteDetails()) {
      parent.findViewById<TextView>(ViewIds.leg_transfers).visibility = View.GONE
    } else parent.findViewById<TextView>(ViewIds.leg_transfers).visibility = View.GONE

    // The vehicle-type label is hidden when the list is null or empty.
    if (leg.vehicle_types != null && !leg.vehicle_types!!.isEmpty()) {
      parent.findViewById<TextView>(ViewIds.leg_vehicle_types).visibility = View.VISIBLE
      parent.findViewById<TextView>(ViewIds.leg_vehicle_types).text = TextFormatter.vehicleTypeLabels(activity, leg.vehicle_types)
    } else parent.findViewById<TextView>(ViewIds.leg_vehicle_types).visibility = View.GONE

    (parent.findViewById<View>(ViewIds.leg_duration) as TextView).text =
      DateUtils.formatHoursDecimal(leg.getDurationInHours())

    val millisArrive = (leg.arrive_datetime_utc + leg.arrive_timezone_offset * 3600) * 1000
    val timeLegArrive = Date(millisArrive.toLong())
    val arriveStrLegDepart = mSimpleDateFormat.format(timeLegArrive)!!

    (parent.findViewById<View>(ViewIds.leg_arrival_time) as TextView).text =
      DateUtils.normalizeMeridiem(arriveStrLegDepart)


    // The arrival date shows only when its formatted date differs from the departure's, e.g. on an
    // overnight leg. Equal strings leave it blank. The result depends on mytrips_date_format
    // including the day.
    val legStartDate = mDateFormat.format(timeLegDepart)
    val legEndDate = mDateFormat.format(timeLegArrive)

    (parent.findViewById<View>(ViewIds.leg_arrival_date) as TextView).text =
      if (legEndDate == legStartDate) "" else legEndDate

    // The country is added only when the two ends are in different countries. For example "Lyon",
    // "ARA", "FR" to "Turin", "PIE", "IT" gives "Lyon, ARA, FR" and "Turin, PIE, IT". An empty
    // state is dropped from either form.
    if (depCountry == arrCountry) {
      (parent.findViewById<View>(ViewIds.leg_departure_city) as TextView).text = if (TextUtils.isEmpty(depState)) {
        depCity
      } else {
        TextUtils.join(", ", arrayOf(depCity, depState))
      }
      (parent.findViewById<View>(ViewIds.leg_arrival_city) as TextView).text = if (TextUtils.isEmpty(arrState)) {
        arrCity
      } else {
        TextUtils.join(", ", arrayOf(arrCity, arrState))
      }
    } else {
      (parent.findViewById<View>(ViewIds.leg_departure_city) as TextView).text = if (TextUtils.isEmpty(depState)) {
        TextUtils.join(", ", arrayOf(depCity, depCountry))
      } else {
        TextUtils.join(", ", arrayOf(depCity, depState, depCountry))
      }
      (parent.findViewById<View>(ViewIds.leg_arrival_city) as TextView).text = if (TextUtils.isEmpty(arrState)) {
        TextUtils.join(", ", arrayOf(arrCity, arrCountry))
      } else {
        TextUtils.join(", ", arrayOf(arrCity, arrState, arrCountry))
      }
    }

    (parent.findViewById<View>(ViewIds.leg_carrier) as TextView).text =
      CarrierCache.getCarrierName(leg.carrier)

    (parent.findViewById<View>(ViewIds.leg_departure_station) as TextView).text =
      leg.depart_name

    (parent.findViewById<View>(ViewIds.leg_arrival_station) as TextView).text =
      leg.arrive_name

    (parent.findViewById<View>(ViewIds.leg_price) as TextView).text =
      CurrencyManager.formatPrice(activity, leg.getMultiTripPrice())

    (parent.findViewById<View>(ViewIds.leg_price) as TextView).tag = "price_card"

    (parent.findViewById<View>(ViewIds.leg_price_progress) as ProgressBar).visibility = View.GONE

    // Picks pin visibility, route-line drawable and emphasis by position. A leg equal to firstTrip
    // shows both pins. The first of firstTrip's triplegs emphasizes departure, and any other leg
    // emphasizes arrival. Comparison uses equals, and reaching the second check needs triplegs
    // null or non-empty, since get(0) on an empty list throws.
    if (firstTrip == leg) {
      parent.findViewById<ImageView>(ViewIds.leg_departure_map).visibility = View.VISIBLE
      parent.findViewById<ImageView>(ViewIds.leg_arrival_map).visibility = View.VISIBLE
      parent.findViewById<ImageView>(ViewIds.leg_route_line).setImageResource(R.drawable.trip_solid_solid)
    } else if (firstTrip.triplegs?.get(0) == leg) {
      parent.findViewById<ImageView>(ViewIds.leg_departure_map).visibility = View.VISIBLE
      parent.findViewById<ImageView>(ViewIds.leg_arrival_map).visibility = View.INVISIBLE
      parent.findViewById<ImageView>(ViewIds.leg_route_line).setImageResource(R.drawable.trip_solid_open)

      (parent.findViewById<View>(ViewIds.leg_departure_time) as TextView).setTextColor(
        ContextCompat.getColor(
          activity,
          R.color.w_obsidian
        )
      )
      (parent.findViewById<View>(ViewIds.leg_departure_time) as TextView).setTextSize(16f)
      (parent.findViewById<View>(ViewIds.leg_departure_city) as TextView).setTextSize(16f)

      (parent.findViewById<View>(ViewIds.leg_arrival_time) as TextView).setTextColor(
        ContextCompat.getColor(
          activity,
          R.color.w_space_gray
        )
      )
      (parent.findViewById<View>(ViewIds.leg_arrival_time) as TextView).setTextSize(14f)
      (parent.findViewById<View>(ViewIds.leg_arrival_city) as TextView).setTextSize(14f)
    } else {
      parent.findViewById<ImageView>(ViewIds.leg_departure_map).visibility = View.INVISIBLE
      parent.findViewById<ImageView>(ViewIds.leg_arrival_map).visibility = View.VISIBLE
      parent.findViewById<ImageView>(ViewIds.leg_route_line).setImageResource(R.drawable.trip_open_solid)

      (parent.findViewById<View>(ViewIds.leg_departure_time) as TextView).setTextColor(
        ContextCompat.getColor(
          activity,
          R.color.w_space_gray
        )
      )
      (parent.findViewById<View>(ViewIds.leg_departure_time) as TextView).setTextSize(14f)
      (parent.findViewById<View>(ViewIds.leg_departure_city) as TextView).setTextSize(14f)

      (parent.findViewById<View>(ViewIds.leg_arrival_time) as TextView).setTextColor(
        ContextCompat.getColor(
          activity,
          R.color.w_obsidian
        )
      )
      (parent.findViewById<View>(ViewIds.leg_arrival_time) as TextView).setTextSize(16f)
      (parent.findViewById<View>(ViewIds.leg_arrival_city) as TextView).setTextSize(16f)
    }

    // Only legs with route details get blue label colors and a click that opens route information.
    // Other legs keep the layout's colors and get no listener there.
    if (leg.hasRouteDetails()) {
      (parent.findViewById<View>(ViewIds.leg_transfers) as TextView).setTextColor(
        ContextCompat.getColor(
          activity,
          R.color.w_blue_pill_text_color
        )
      )
      (parent.findViewById<View>(ViewIds.leg_vehicle_types) as TextView).setTextColor(
        ContextCompat.getColor(
          activity,
          R.color.w_blue_pill_text_color
        )
      )
      (parent.findViewById<View>(ViewIds.leg_duration) as TextView).setTextColor(
        ContextCompat.getColor(
          activity,
          R.color.w_blue_pill_text_color
        )
      )
      parent.findViewById<LinearLayout>(ViewIds.leg_route_details).setOnClickListener { TripResultBinder.onRouteDetailsClick(activity, leg, it) }
    }

    // The amenities click casts the activity to TripSummaryActivity inside onAmenitiesClick, so
    // this row needs that host.
    parent.findViewById<LinearLayout>(ViewIds.amenities).setOnClickListener { TripResultBinder.onAmenitiesClick(leg, activity, it) }
    parent.findViewById<ImageView>(ViewIds.leg_departure_map).setOnClickListener { TripResultBinder.onDepartStationClick(leg, activity, it) }
    parent.findViewById<ImageView>(ViewIds.leg_arrival_map).setOnClickListener { TripResultBinder.onArriveStationClick(leg, activity, it) }

    // The trip-info icon and fare class start hidden. Their string tags, with the one on tripinfo,
    // give these views names that can be searched by tag.
    parent.findViewById<ImageView>(ViewIds.tripinfo_icon).visibility = View.GONE
    parent.findViewById<ImageView>(ViewIds.tripinfo_icon).tag = "tripinfo_icon"

    parent.findViewById<TextView>(ViewIds.fare_class).visibility = View.GONE
    parent.findViewById<TextView>(ViewIds.fare_class).tag = "fare_class"

    parent.findViewById<LinearLayout>(ViewIds.tripinfo).tag = "tripinfo"
    // The row is appended, so rows sit in call order. expandTrip schedules amenities only for
    // child 0.
    holder.getExpandedSearchCardTrip().addView(parent)
  }


  /**
   * Route-details click: delegates to openRouteInformation for this leg.
   */
  private fun onRouteDetailsClick(
    activity: Activity,
    leg: MultiTripModel,
    view: View
  ) {
    TripResultBinder.openRouteInformation(activity, leg)
  }

  /**
   * Records the click, then hides, fills and shows the shared AmenitiesView in that order. The
   * host must be TripSummaryActivity, or the cast throws ClassCastException.
   */
  private fun onAmenitiesClick(leg: MultiTripModel, activity: Activity, view: View) {
    EventTracker.trackAmenitiesClick(leg.trip_id, leg.carrier)
    val activity = (activity as TripSummaryActivity)
    activity.findViewById<AmenitiesView>(ViewIds.amenities_view).hideAnimated(false)
    activity.findViewById<AmenitiesView>(ViewIds.amenities_view)
      .setup(leg)
    activity.findViewById<AmenitiesView>(ViewIds.amenities_view).showAnimated()
  }

  /**
   * Records the directions click with the departure station's id, then opens that station in the
   * map app.
   */
  private fun onDepartStationClick(
    leg: MultiTripModel,
    activity: Activity,
    view: View
  ) {
    EventTracker.trackDirectionsClick(leg.trip_id, leg.depart_id)
    openMap(activity, leg.depart_id)
  }

  /**
   * Arrival counterpart: records the click with arrive_id and opens the map for the arrival
   * station.
   */
  private fun onArriveStationClick(leg: MultiTripModel, activity: Activity, view: View) {
    EventTracker.trackDirectionsClick(leg.trip_id, leg.arrive_id)
    openMap(activity, leg.arrive_id)
  }

  /**
   * A downward caret marks the collapsed state, and the expanded card's GONE visibility is what
   * onDetailsPillClick reads next.
   */
  private fun collapseTrip(holder: TripResultHolder, trip: MultiTripModel) {
    holder.getDetailsPill().setCompoundDrawablesWithIntrinsicBounds(
      0, 0, R.drawable.w_ic_caret_downwards, 0
    )
    holder.getExpandedSearchCard().visibility = View.GONE
  }

  /**
   * Shows the expanded card with an upward caret and schedules amenity fitting for the first leg
   * row. It then removes the card body's click listener and hides the select view. collapseTrip
   * restores neither.
   */
  private fun expandTrip(holder: TripResultHolder, trip: MultiTripModel) {
    holder.getDetailsPill().setCompoundDrawablesWithIntrinsicBounds(
      0, 0, R.drawable.w_ic_caret_upwards, 0
    )
    holder.getExpandedSearchCard().visibility = View.VISIBLE
    TripResultBinder.scheduleAmenities(
      holder, trip,
      0
    )
    holder.getContainer().setOnClickListener(null)
    holder.getSelect().visibility = View.GONE
  }

  /**
   * Uses the value under the first key in the map's iteration order. An empty map throws
   * NoSuchElementException. The rate is a fraction: 0.15 becomes 15.00 and prints "15%", and 0.125
   * rounds half-up to "13%".
   */
  private fun formatRateDiscount(c: Context, rates: Map<String, BigDecimal>): String {
    val rate = rates[rates.keys.first()] ?: return ""
    val message = c.getString(R.string.quaridex_discount_save_fixed_amount)
    val rateFormatted = String.format("%.0f%%", rate.multiply(BigDecimal(100)))
    return String.format(message, rateFormatted)
  }

  /**
   * Looks up the amount by the active currency code first and formats it directly. Otherwise it
   * falls back to converting the first listed currency's amount. An empty map reaching that
   * fallback throws from first().
   */
  private fun formatAmountDiscount(c: Context, amounts: Map<String, BigDecimal>): String {
    val message = c.getString(R.string.quaridex_discount_save_fixed_amount)
    val activeAmmount = amounts[CurrencyManager.activeCurrency]
    if (activeAmmount == null) {
      val currency = amounts.keys.first()
      val currAmmount = amounts[currency] ?: return ""
      // Used when no amount exists in the active currency. The first listed currency's amount is
      // divided by its exchange rate, then multiplied by the active rate. The divide keeps 34
      // significant digits, so an amount without decimals is not rounded to whole units first.
      val convertedAmmount = currAmmount
          .divide(CurrencyManager.getExchangeRate(currency), MathContext.DECIMAL128)
          .multiply(CurrencyManager.getActiveExchangeRate())
      // The converted amount is formatted as a price the same way as a direct match.
      val amountFormatted = CurrencyManager.formatPrice(c, convertedAmmount)
      return String.format(message, amountFormatted)
    } else {
      val amountFormatted = CurrencyManager.formatPrice(c, activeAmmount)
      return String.format(message, amountFormatted)
    }
  }

  /**
   * Builds one discount row: the discount text, a status message and a trailing icon. The last of
   * the two trailing spaces is replaced by the icon span, and the other separates the message from
   * it. Drawables need setBounds, or the ImageSpan draws at zero size.
   */
  private fun createDiscountView(c: Context,
                                 text: String,
                                 applied: Boolean): View {
    val container: View = LayoutInflater.from(c).inflate(R.layout.discount_quaridex_text_view, null)
    // Applied rows color the whole string in the promo color and end with a checkmark.
    if (applied) {
      val appliedMessage = c.getString(R.string.tripsummary_discount_applied)
      val spannable = SpannableString("$text $appliedMessage  ")
      spannable.setSpan(
        ForegroundColorSpan(ContextCompat.getColor(c, R.color.w_promocode_text_color)),
        0,
        spannable.length,
        0
      )
      val checkmark = AppCompatResources.getDrawable(c, R.drawable.checkmark)!!
      checkmark.setBounds(0, 0, checkmark.intrinsicWidth, checkmark.intrinsicHeight)
      spannable.setSpan(
        ImageSpan(checkmark, ImageSpan.ALIGN_BASELINE),
        spannable.length - 1,
        spannable.length,
        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
      )
      (container.findViewById<View>(ViewIds.discount_text) as TextView).text = spannable
    } else {
      // discount still available
      val availableMessage = c.getString(R.string.quaridex_discount_applied)
      // For "Save 15%" the first span covers "Save 15% " in the promo color. The second colors the
      // message and trailing spaces obsidian, and the last character carries the promo-tag icon.
      val spannable = SpannableString("$text $availableMessage  ")
      spannable.setSpan(
        ForegroundColorSpan(ContextCompat.getColor(c, R.color.w_promocode_text_color)),
        0,
        (text + " ").length,
        0
      )
      spannable.setSpan(
        ForegroundColorSpan(ContextCompat.getColor(c, R.color.w_obsidian)),
        "$text ".length,
        spannable.length,
        0
      )
      val promoTag = AppCompatResources.getDrawable(c, R.drawable.w_ic_promo_tag)!!
      promoTag.setBounds(0, 0, promoTag.intrinsicWidth, promoTag.intrinsicHeight)
      spannable.setSpan(
        ImageSpan(promoTag, ImageSpan.ALIGN_BASELINE),
        spannable.length - 1,
        spannable.length,
        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
      )
      (container.findViewById<View>(ViewIds.discount_text) as TextView).text = spannable
    }
    return container
  }

  /**
   * Public entry point that returns a fully bound, collapsed card. The context must be a
   * TripSummaryActivity, since later steps cast it to Activity and to TripSummaryActivity. The
   * returned view is tagged with the trip's trip_id.
   */
  fun createTripView(context: Context, trip: MultiTripModel): View {
    val combiLayout = LayoutInflater.from(context).inflate(R.layout.item_quaridex, null) as LinearLayout
    combiLayout.tag = trip.trip_id

    "Adding leg: ${combiLayout.tag}"
          // The formatters are rebuilt on each call, before any bind step, because bindTimes and
          // bindTripLeg read them. The time and date formats follow the context's locale and
          // strings, and all four use UTC so the shifted times print unchanged.
          TripResultBinder.mSimpleDateFormat = SimpleDateFormat(
      context.getString(R.string.quaridex_time_format),
      ContextUtils.getLocale(context)
    ).apply { timeZone = TimeZone.getTimeZone("UTC") }
          // Locale.ENGLISH keeps the hour and minute digits ASCII, so bindTimes can parse them
          // with toInt.
          TripResultBinder.mHourFormat = SimpleDateFormat("H", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }
          TripResultBinder.mMinFormat = SimpleDateFormat("mm", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }
          TripResultBinder.mDateFormat = SimpleDateFormat(
      context.getString(R.string.mytrips_date_format),
      ContextUtils.getLocale(context)
    ).apply { timeZone = TimeZone.getTimeZone("UTC") }

    // The holder performs every child-view lookup once here. The bind steps below only use its
    // getters.
    val holder = TripResultHolder(combiLayout)

    // With both flags false, bindStations hides the origin and destination groups.
    val showAllStations = false
    val legMozDay = false
    TripResultBinder.bindStations(holder, trip, showAllStations, legMozDay)
    TripResultBinder.bindTimes(holder, trip)
    TripResultBinder.bindDuration(holder, trip)
    TripResultBinder.bindTransfers(context, holder, trip)
    TripResultBinder.bindLuxury(holder, trip)
    TripResultBinder.bindVehicleTypes(context, holder, trip)
    TripResultBinder.bindRating(holder, trip)
    TripResultBinder.bindPrice(context, holder, trip)
    TripResultBinder.bindPromotions(context, holder, trip)
    // rebuildLegs runs after the formatters exist, and bindExpandToggle runs last, so the card is
    // returned collapsed with leg content already in place.
    TripResultBinder.rebuildLegs(context, holder, trip)
    TripResultBinder.bindExpandToggle(holder, trip)

    // 16 dp margins on the left and right. The card fills its parent's width and wraps its height.
    val params = LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply { setMargins(ContextUtils.dpToPx(context, 16f), 0, ContextUtils.dpToPx(context, 16f), 0) }
    combiLayout.layoutParams = params
    // Each new card hides the activity's amenities and discount panels, so no panel stays open
    // from an earlier card.
    val amenities = (context as TripSummaryActivity).findViewById<AmenitiesView>(ViewIds.amenities_view)
    amenities.hideAnimated(false)
    val discount = context.findViewById<DiscountView>(ViewIds.discount_view)
    discount.hideAnimated(false)
    return combiLayout
  }

  /**
   * Hide all amenity icons
   */
  fun hideAmenities(amenities: LinearLayout) {
    // The loop covers every child, including the ellipsis icon, so showAmenityIcon starts counting
    // from zero visible width.
    for (i in 0 until amenities.childCount) {
      amenities.getChildAt(i).visibility = View.GONE
    }
  }

  /**
   * show the specified icon if there's enough room. otherwise show the ellipses.
   */
  fun showAmenityIcon(amenities: LinearLayout, feature: ImageView, featureElipses: ImageView) {
    // Sums the width plus right margin of every visible child. The feature is shown only if its
    // own footprint twice more still fits, which leaves room for one more icon such as the
    // ellipsis. With 32 px icons in a 300 px row, 7 visible give 224 + 64 = 288 and it fits. 8
    // visible give 320, so the ellipsis shows instead. Children must use MarginLayoutParams, or
    // the cast throws.
    var existing = 0
    val offset =
      feature.width + (feature.layoutParams as MarginLayoutParams).rightMargin
    for (i in 0 until amenities.childCount) {
      if (amenities.getChildAt(i).visibility == View.VISIBLE) {
        val wrapped = amenities.getChildAt(i)
        existing += wrapped.width + (wrapped.layoutParams as MarginLayoutParams).rightMargin
      }
    }
    if (existing + offset * 2 < amenities.width) {
      feature.visibility = View.VISIBLE
    } else {
      featureElipses.visibility = View.VISIBLE
    }
  }

  /*
   * to hide the clutter lets only show up to the width of the card - the + icon.
   */
  fun bindAmenities(amenities: LinearLayout, leg: MultiTripModel) {
    // Features are tried in this fixed order, so earlier ones claim space first. When a feature
    // does not fit, the ellipsis becomes visible and then counts toward the width used by later
    // checks.
    hideAmenities(amenities)
    if (leg.features.air_conditioning) {
      showAmenityIcon(amenities, amenities.findViewById(R.id.feature_ac), amenities.findViewById(R.id.feature_elipses))
    }
    if (leg.features.attendant) {
      showAmenityIcon(amenities, amenities.findViewById(R.id.feature_attendant), amenities.findViewById(R.id.feature_elipses))
    }
    if (leg.features.bathroom) {
      showAmenityIcon(amenities, amenities.findViewById(R.id.feature_bathroom), amenities.findViewById(R.id.feature_elipses))
    }
    if (leg.features.beverage) {
      showAmenityIcon(amenities, amenities.findViewById(R.id.feature_beverage), amenities.findViewById(R.id.feature_elipses))
    }
    if (leg.features.extra_legroom) {
      showAmenityIcon(amenities, amenities.findViewById(R.id.feature_legroom), amenities.findViewById(R.id.feature_elipses))
    }
    if (leg.features.free_water) {
      showAmenityIcon(amenities, amenities.findViewById(R.id.feature_water), amenities.findViewById(R.id.feature_elipses))
    }
    if (leg.features.games) {
      showAmenityIcon(amenities, amenities.findViewById(R.id.feature_games), amenities.findViewById(R.id.feature_elipses))
    }
    if (leg.features.green_cert) {
      showAmenityIcon(amenities, amenities.findViewById(R.id.feature_green), amenities.findViewById(R.id.feature_elipses))
    }
    if (leg.features.loyalty_reward) {
      showAmenityIcon(amenities, amenities.findViewById(R.id.feature_loyalty), amenities.findViewById(R.id.feature_elipses))
    }
    if (leg.features.meal) {
      showAmenityIcon(amenities, amenities.findViewById(R.id.feature_meal), amenities.findViewById(R.id.feature_elipses))
    }
    if (leg.features.movie) {
      showAmenityIcon(amenities, amenities.findViewById(R.id.feature_movies), amenities.findViewById(R.id.feature_elipses))
    }
    if (leg.features.newspaper_magazine) {
      showAmenityIcon(amenities, amenities.findViewById(R.id.feature_newspaper), amenities.findViewById(R.id.feature_elipses))
    }
    if (leg.features.power_outlet) {
      showAmenityIcon(amenities, amenities.findViewById(R.id.feature_outlet), amenities.findViewById(R.id.feature_elipses))
    }
    if (leg.features.satellite_tv) {
      showAmenityIcon(amenities, amenities.findViewById(R.id.feature_satellite_tv), amenities.findViewById(R.id.feature_elipses))
    }
    if (leg.features.snacks) {
      showAmenityIcon(amenities, amenities.findViewById(R.id.feature_snack), amenities.findViewById(R.id.feature_elipses))
    }
    if (leg.features.usb_power) {
      showAmenityIcon(amenities, amenities.findViewById(R.id.feature_usb), amenities.findViewById(R.id.feature_elipses))
    }
    if (leg.features.wifi) {
      showAmenityIcon(amenities, amenities.findViewById(R.id.feature_wifi), amenities.findViewById(R.id.feature_elipses))
    }
  }

  /*
   * to hide the clutter lets only show up to the width of the card - the + icon.
   */
  fun bindTripAmenities(amenities: LinearLayout, trip: TripsModel) {
    // Same fitting as bindAmenities, but each feature is tested by string membership in
    // TripsModel.features instead of boolean flags. The keys and check order match bindAmenities.
    hideAmenities(amenities)
    if (trip.features.contains("air_conditioning")) {
      showAmenityIcon(amenities, amenities.findViewById(R.id.feature_ac), amenities.findViewById(R.id.feature_elipses))
    }
    if (trip.features.contains("attendant")) {
      showAmenityIcon(amenities, amenities.findViewById(R.id.feature_attendant), amenities.findViewById(R.id.feature_elipses))
    }
    if (trip.features.contains("bathroom")) {
      showAmenityIcon(amenities, amenities.findViewById(R.id.feature_bathroom), amenities.findViewById(R.id.feature_elipses))
    }
    if (trip.features.contains("beverage")) {
      showAmenityIcon(amenities, amenities.findViewById(R.id.feature_beverage), amenities.findViewById(R.id.feature_elipses))
    }
    if (trip.features.contains("extra_legroom")) {
      showAmenityIcon(amenities, amenities.findViewById(R.id.feature_legroom), amenities.findViewById(R.id.feature_elipses))
    }
    if (trip.features.contains("free_water")) {
      showAmenityIcon(amenities, amenities.findViewById(R.id.feature_water), amenities.findViewById(R.id.feature_elipses))
    }
    if (trip.features.contains("games")) {
      showAmenityIcon(amenities, amenities.findViewById(R.id.feature_games), amenities.findViewById(R.id.feature_elipses))
    }
    if (trip.features.contains("green_cert")) {
      showAmenityIcon(amenities, amenities.findViewById(R.id.feature_green), amenities.findViewById(R.id.feature_elipses))
    }
    if (trip.features.contains("loyalty_reward")) {
      showAmenityIcon(amenities, amenities.findViewById(R.id.feature_loyalty), amenities.findViewById(R.id.feature_elipses))
    }
    if (trip.features.contains("meal")) {
      showAmenityIcon(amenities, amenities.findViewById(R.id.feature_meal), amenities.findViewById(R.id.feature_elipses))
    }
    if (trip.features.contains("movie")) {
      showAmenityIcon(amenities, amenities.findViewById(R.id.feature_movies), amenities.findViewById(R.id.feature_elipses))
    }
    if (trip.features.contains("newspaper_magazine")) {
      showAmenityIcon(amenities, amenities.findViewById(R.id.feature_newspaper), amenities.findViewById(R.id.feature_elipses))
    }
    if (trip.features.contains("power_outlet")) {
      showAmenityIcon(amenities, amenities.findViewById(R.id.feature_outlet), amenities.findViewById(R.id.feature_elipses))
    }
    if (trip.features.contains("satellite_tv")) {
      showAmenityIcon(amenities, amenities.findViewById(R.id.feature_satellite_tv), amenities.findViewById(R.id.feature_elipses))
    }
    if (trip.features.contains("snacks")) {
      showAmenityIcon(amenities, amenities.findViewById(R.id.feature_snack), amenities.findViewById(R.id.feature_elipses))
    }
    if (trip.features.contains("usb_power")) {
      showAmenityIcon(amenities, amenities.findViewById(R.id.feature_usb), amenities.findViewById(R.id.feature_elipses))
    }
    if (trip.features.contains("wifi")) {
      showAmenityIcon(amenities, amenities.findViewById(R.id.feature_wifi), amenities.findViewById(R.id.feature_elipses))
    }
  }

  private fun onDestinationGroupClickHidden(view: View) {}

  private fun onDestinationGroupClick(view: View) {}

  private fun onOriginGroupClickHidden(view: View) {}

  private fun onOriginGroupClick(view: View) {}

  /**
   * Caches the child views of item_quaridex once per card, so the binders avoid repeated
   * lookups.
   */
  @Suppress("PrivatePropertyName")
  class TripResultHolder(view: View) {
    private val arrivalDay: TextView
    private val arrivalDayIcon: ImageView
    private val arrivalTime: TextView
    private val carrier: TextView
    private val container: LinearLayout
    private val departureTime: TextView
    private val destinationCity: TextView
    private val destinationCityGroup: ConstraintLayout
    private val destinationStation: TextView
    private val detailsPill: TextView
    private val duration: TextView
    private val eticketPill: TextView
    private val expandedSearchCard: ConstraintLayout
    private val expandedSearchCardTrip: LinearLayout
    private val luxuryPill: TextView
    private val originCity: TextView
    private val originCityGroup: ConstraintLayout
    private val originStation: TextView
    private val price: TextView
    private val promocodeGroup: LinearLayout
    private val rating: TextView
    private val ratingGroup: ConstraintLayout
    private val select: TextView
    private val directTripPill: TextView
    private val vehicleTypesGroup: LinearLayout

    /**
     * Each lookup assigns to a typed field, so an id missing from item_quaridex or bound to a
     * different view class fails when the holder is constructed, not later in a bind step.
     */
    init {
      container = view.findViewById(ViewIds.container)
      departureTime = view.findViewById(ViewIds.quaridex_departure_time)
      arrivalTime = view.findViewById(ViewIds.quaridex_arrival_time)
      originStation = view.findViewById(ViewIds.quaridex_origin_station)
      originCity = view.findViewById(ViewIds.quaridex_origin_city)
      originCityGroup = view.findViewById(ViewIds.quaridex_origin_city_group)
      destinationStation = view.findViewById(ViewIds.quaridex_destination_station)
      destinationCity = view.findViewById(ViewIds.quaridex_destination_city)
      destinationCityGroup = view.findViewById(ViewIds.quaridex_destination_city_group)
      price = view.findViewById(ViewIds.quaridex_price)
      arrivalDay = view.findViewById(ViewIds.quaridex_arrival_day)
      arrivalDayIcon = view.findViewById(ViewIds.quaridex_arrival_day_icon)
      detailsPill = view.findViewById(ViewIds.quaridex_details_pill)
      directTripPill = view.findViewById(ViewIds.quaridex_direct_trip_pill)
      eticketPill = view.findViewById(ViewIds.quaridex_eticket_pill)
      luxuryPill = view.findViewById(ViewIds.quaridex_luxury_pill)
      duration = view.findViewById(ViewIds.quaridex_duration)
      carrier = view.findViewById(ViewIds.quaridex_carrier)
      ratingGroup = view.findViewById(ViewIds.quaridex_rating_group)
      // the rating icon is looked up but not kept
      view.findViewById<ImageView>(ViewIds.quaridex_rating_icon)
      rating = view.findViewById(ViewIds.quaridex_rating)
      vehicleTypesGroup = view.findViewById(ViewIds.quaridex_vehicle_types_group)
      expandedSearchCard = view.findViewById(ViewIds.expanded_search_card)
      expandedSearchCardTrip = view.findViewById(ViewIds.expanded_search_card_trip)
      select = view.findViewById(ViewIds.quaridex_select)
      promocodeGroup = view.findViewById(ViewIds.quaridex_promocode_group)
    }

    /**
     * The getters return the views cached at construction, so every bind step on one holder works
     * on the same view instances.
     */
    fun getArrivalDay(): TextView {
      return arrivalDay
    }

    fun getArrivalDayIcon(): ImageView {
      return arrivalDayIcon
    }

    fun getArrivalTime(): TextView {
      return arrivalTime
    }

    fun getCarrier(): TextView {
      return carrier
    }

    fun getContainer(): LinearLayout {
      return container
    }

    fun getDepartureTime(): TextView {
      return departureTime
    }

    fun getDestinationCity(): TextView {
      return destinationCity
    }

    fun getDestinationCityGroup(): ConstraintLayout {
      return destinationCityGroup
    }

    fun getDestinationStation(): TextView {
      return destinationStation
    }

    /**
     * Its right compound drawable, a caret, is swapped by collapseTrip and expandTrip to show the
     * current state.
     */
    fun getDetailsPill(): TextView {
      return detailsPill
    }

    fun getDuration(): TextView {
      return duration
    }

    fun getEticketPill(): TextView {
      return eticketPill
    }

    /**
     * Its visibility is the only expand or collapse state; onDetailsPillClick reads it to decide
     * which way to toggle.
     */
    fun getExpandedSearchCard(): ConstraintLayout {
      return expandedSearchCard
    }

    /**
     * The leg rows live here. rebuildLegs clears it, bindTripLeg appends to it, and
     * scheduleAmenities reads its children by index.
     */
    fun getExpandedSearchCardTrip(): LinearLayout {
      return expandedSearchCardTrip
    }

    fun getLuxuryPill(): TextView {
      return luxuryPill
    }

    fun getOriginCity(): TextView {
      return originCity
    }

    fun getOriginCityGroup(): ConstraintLayout {
      return originCityGroup
    }

    fun getOriginStation(): TextView {
      return originStation
    }

    fun getPrice(): TextView {
      return price
    }

    /**
     * Discount rows are added here by addPromotions, after bindPromotions has cleared it.
     */
    fun getPromocodeGroup(): LinearLayout {
      return promocodeGroup
    }

    fun getRating(): TextView {
      return rating
    }

    fun getRatingGroup(): ConstraintLayout {
      return ratingGroup
    }

    fun getSelect(): TextView {
      return select
    }

    fun getDirectTripPill(): TextView {
      return directTripPill
    }

    /**
     * Vehicle icons are added here in first-seen type order, and bindVehicleTypes clears it first.
     */
    fun getVehicleTypesGroup(): LinearLayout {
      return vehicleTypesGroup
    }

  }
}
