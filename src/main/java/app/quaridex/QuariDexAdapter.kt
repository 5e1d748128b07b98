/*
 * Shows trip search results in a RecyclerView. Row 0 is a booking-advice card, and each later row
 * shows psearchResults[position - 1]: a rental-car promo when its trip_id is "RENTALCARS",
 * otherwise a trip card. onBindViewHolder runs a fixed series of bind helpers on a
 * TripResultViewHolder. The collapsed card shows times, stations, price, pills and promotions; the
 * expanded card holds one freshly inflated view per leg or connection, rebuilt on every bind.
 * Expansion state lives in expandedTrips, keyed by adapter position, so it outlasts view
 * recycling. Taps on legs and connections open maps after a background station lookup, open route
 * details or the amenities panel, and most of them log an analytics event.
 */
package app.quaridex

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.DynamicDrawableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.dalratro.dalratro.R
import com.dalratro.dalratro.model.psearch.Advice
import com.dalratro.dalratro.model.psearch.MultiTripModel
import com.dalratro.dalratro.model.psearch.PromotionDefinitionModel
import com.dalratro.dalratro.model.psearch.PromotionModel
import com.dalratro.dalratro.model.psearch.StatsModel
import com.dalratro.dalratro.model.stations.StationResponseModel
import com.dalratro.dalratro.routeinformation.ui.RouteInformationActivity
import com.dalratro.dalratro.quaridex.ui.QuariDexActivity
import com.dalratro.dalratro.quaridex.view.NearbyPlacesView
import com.dalratro.dalratro.tripsummary.view.AmenitiesView
import app.analytics.AnalyticsManager
import app.cache.CarrierCache
import app.cache.CurrencyManager
import app.garvodex.TripResultBinder
import app.util2.BuildInfo
import app.util2.ContextUtils
import app.util2.DateUtils
import app.util2.TextFormatter
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.math.BigDecimal
import java.math.MathContext
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

class QuariDexAdapter(
    val activity: QuariDexActivity,
    private val psearchResults: ArrayList<MultiTripModel>,
    private val psearchMetaTripsStats: HashMap<String, StatsModel>,
    private val departureDate: Date
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View-type ids returned by getItemViewType and matched again in onCreateViewHolder; the three
     * values must stay distinct, or one layout would be inflated for another's rows.
     */
    private val tripViewType = 0
    private val rentalCarViewType = 1
    private val adviceViewType = 2
    /**
     * Both flags start true and are read only inside bindStations. A change made through
     * setExactMatchFlags shows up the next time a row is bound; nothing here redraws rows.
     */
    private var originMatchEnabled = true
    private var destinationMatchEnabled = true

    /**
     * Expansion state per adapter position (advice row included in the count). A position that was
     * never stored reads as false, so rows start collapsed. It is a var so resetExpandedTrips can
     * swap in an empty array.
     */
    private var expandedTrips = SparseBooleanArray()

    /**
     * Every formatter uses the UTC zone because callers pass a Date already shifted by the stop's
     * own offset. Formatting in UTC therefore prints the station's local wall-clock time instead
     * of the device's.
     */
    private val timeFormat =
        SimpleDateFormat(activity.getString(R.string.quaridex_time_format), ContextUtils.getLocale(activity)).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    /**
     * Hour (0-23) and minute of the shifted departure, used only to count days ahead in bindTimes.
     * Locale.ENGLISH keeps the output in ASCII digits that toInt can parse.
     */
    private val hourFormat = SimpleDateFormat("H", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val minuteFormat = SimpleDateFormat("mm", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val dateFormat =
        SimpleDateFormat(activity.getString(R.string.mytrips_date_format), ContextUtils.getLocale(activity)).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

    /**
     * Collapses the card and records false for this position. Restoring the container click
     * through bindDetailsButton undoes the null listener that expandTrip set. The select button's
     * listener is cleared so it stops acting while hidden.
     */
    private fun collapseTrip(holder: TripResultViewHolder, trip: MultiTripModel, position: Int) {
        holder.detailsPill.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.w_ic_caret_downwards, 0)
        holder.expandedCard.visibility = View.GONE
        expandedTrips.put(position, false)
        bindDetailsButton(holder, trip, position)
        holder.select.setOnClickListener(null)
    }

    /**
     * Expands the card, records true, and binds amenities into leg views that bindLegs must
     * already have added, since they are looked up by child index. While expanded, the whole
     * container no longer selects the trip; only the select button does.
     */
    private fun expandTrip(holder: TripResultViewHolder, trip: MultiTripModel, position: Int) {
        holder.detailsPill.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.w_ic_caret_upwards, 0)
        holder.expandedCard.visibility = View.VISIBLE
        expandedTrips.put(position, true)
        if (trip.isMultiLegged) {
            bindAllLegAmenities(holder, trip)
        } else {
            bindLegAmenities(holder, trip, 0)
        }
        holder.container.setOnClickListener(null)
        holder.select.setOnClickListener { activity.onTripSelected(position, trip) }
    }

    /**
     * Stores the two flags only; existing rows keep their old nearby-station buttons until they
     * are rebound.
     */
    fun setExactMatchFlags(originMatchEnabled: Boolean, destinationMatchEnabled: Boolean) {
        this.originMatchEnabled = originMatchEnabled
        this.destinationMatchEnabled = destinationMatchEnabled
    }

    /**
     * Turns a fractional rate into a whole percent inside the shared discount string. Example: a
     * rate of 0.15 becomes 15 and then "15%". Only the first currency key is read. The map must
     * hold at least one entry, because first() throws on an empty map. A null value yields "", and
     * addDiscountViews skips empty strings.
     */
    private fun formatPercentDiscount(discount: Map<String, BigDecimal>): String {
        val currency = discount.keys.first()
        val amount = discount[currency] ?: return ""
        val format = activity.getString(R.string.quaridex_discount_save_fixed_amount)
        val discountString = String.format("%.0f%%", amount.multiply(BigDecimal(100)))
        return String.format(format, discountString)
    }

    /**
     * Prefers the amount listed for the active currency. Otherwise it converts the first listed
     * amount: divide by that currency's exchange rate (with 34-digit DECIMAL128 precision, so
     * non-terminating quotients don't throw) and multiply by the active rate. Example: 10 at rate
     * 2 gives 5, and 5 × 1.5 gives 7.5, which formatPrice then renders.
     */
    private fun formatAmountDiscount(discount: Map<String, BigDecimal>): String {
        val format = activity.getString(R.string.quaridex_discount_save_fixed_amount)
        val activeAmount = discount[CurrencyManager.activeCurrency]
        if (activeAmount != null) {
            //active currency is in map of available discounts
            val amountString = CurrencyManager.formatPrice(activity, activeAmount)
            return String.format(format, amountString)
        } else {
            //active currency is not in map of available discounts
            val currencyKey = discount.keys.first()
            //if we cannot find the active currency in the list of available discounts, convert the available discount
            //from one of its currencies to the active currency
            val discountAmount = discount[currencyKey] ?: return ""
            val discountInDefaultCurrency =
                discountAmount.divide(CurrencyManager.getExchangeRate(currencyKey), MathContext.DECIMAL128)
            val convertedDiscount = discountInDefaultCurrency * CurrencyManager.getActiveExchangeRate()
            val convertedDiscountString = CurrencyManager.formatPrice(activity, convertedDiscount)
            return String.format(format, convertedDiscountString)
        }
    }

    /**
     * Builds one promotion line: the text, a space, the status label, then two spaces. An
     * ImageSpan covers only the final space, so one space still separates the label from the icon.
     * Applied promos are coloured entirely in the promo colour with a checkmark. Others colour
     * just the discount text (and its space) in the promo colour, the label in obsidian, and end
     * with a tag icon.
     */
    private fun createDiscountView(discountText: String, promoApplied: Boolean): View {
        val discountView =
            LayoutInflater.from(activity).inflate(R.layout.discount_quaridex_text_view, null)
        if (promoApplied) {
            val textApplied = activity.getString(R.string.tripsummary_discount_applied)
            val sb = SpannableString("$discountText $textApplied  ")
            sb.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(activity, R.color.w_promocode_text_color)),
                0, sb.length, 0
            )
            // The bounds must be set before the drawable goes into ImageSpan, otherwise it has no
            // size to draw at.
            val pictureDrawable = AppCompatResources.getDrawable(activity, R.drawable.checkmark)!!
            pictureDrawable.setBounds(
                0, 0, pictureDrawable.intrinsicWidth,
                pictureDrawable.intrinsicHeight
            )
            sb.setSpan(
                ImageSpan(pictureDrawable, DynamicDrawableSpan.ALIGN_BASELINE), sb.length - 1, sb.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            discountView.findViewById<TextView>(R.id.discount).text = sb
        } else {
            val textAvailable = activity.getString(R.string.quaridex_discount_applied)
            val sb = SpannableString("$discountText $textAvailable  ")
            sb.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(activity, R.color.w_promocode_text_color)),
                0, "$discountText ".length, 0
            )
            sb.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(activity, R.color.w_obsidian)),
                "$discountText ".length, sb.length, 0
            )
            val pictureDrawable = AppCompatResources.getDrawable(activity, R.drawable.w_ic_promo_tag)!!
            pictureDrawable.setBounds(
                0, 0, pictureDrawable.intrinsicWidth,
                pictureDrawable.intrinsicHeight
            )
            sb.setSpan(
                ImageSpan(pictureDrawable, DynamicDrawableSpan.ALIGN_BASELINE), sb.length - 1, sb.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            discountView.findViewById<TextView>(R.id.discount).text = sb
        }
        return discountView
    }

    /**
     * Rows are recycled, so both branches set visibility and a listener. The empty lambda replaces
     * a listener left over from a non-exact row. The tap opens the NearbyPlacesView that lives in
     * the activity's layout, not in the row.
     */
    private fun setupDestinationButton(holder: TripResultViewHolder, exactMatch: Boolean) {
        if (exactMatch) {
            holder.destinationCityGroup.visibility = View.GONE
            holder.destinationCityGroup.setOnClickListener {}
        } else {
            holder.destinationCityGroup.visibility = View.VISIBLE
            holder.destinationCityGroup.setOnClickListener {
                trackNearbyClick("destination")
                activity.findViewById<NearbyPlacesView>(R.id.nearbyPlacesView).show()
            }
        }
    }

    /**
     * Mirror of setupDestinationButton for the origin side, tagging the analytics event "origin".
     */
    private fun setupOriginButton(holder: TripResultViewHolder, exactMatch: Boolean) {
        if (exactMatch) {
            holder.originCityGroup.visibility = View.GONE
            holder.originCityGroup.setOnClickListener {}
        } else {
            holder.originCityGroup.visibility = View.VISIBLE
            holder.originCityGroup.setOnClickListener {
                trackNearbyClick("origin")
                activity.findViewById<NearbyPlacesView>(R.id.nearbyPlacesView).show()
            }
        }
    }

    /**
     * Each track helper wraps its fields in a string map, serialises it with Gson, and sends it
     * under category "search_results" and action "click". Only the label and payload keys differ
     * between helpers.
     */
    private fun trackNearbyClick(type: String) {
        val payload = HashMap<String, String>()
        payload["place_type"] = type
        val anonPayloadJson = Gson().toJson(payload)
        AnalyticsManager.trackStructuredEvent("search_results", "click", "nearby_station_details", anonPayloadJson)
    }

    private fun trackAmenitiesClick(tripId: String, carrierId: String) {
        val payload = HashMap<String, String>()
        payload["trip_id"] = tripId
        payload["carrier_id"] = carrierId
        val anonPayloadJson = Gson().toJson(payload)
        AnalyticsManager.trackStructuredEvent("search_results", "click", "amenities_details", anonPayloadJson)
    }

    private fun trackConnectionClick(tripId: String, departId: String, arriveId: String) {
        val payload = HashMap<String, String>()
        payload["trip_id"] = tripId
        payload["depart_station_id"] = departId
        payload["arrive_station_id"] = arriveId
        val anonPayloadJson = Gson().toJson(payload)
        AnalyticsManager.trackStructuredEvent("search_results", "click", "connection", anonPayloadJson)
    }

    private fun trackDirectionsClick(tripId: String, stationId: String) {
        val payload = HashMap<String, String>()
        payload["trip_id"] = tripId
        payload["station_id"] = stationId
        val anonPayloadJson = Gson().toJson(payload)
        AnalyticsManager.trackStructuredEvent("search_results", "click", "directions", anonPayloadJson)
    }

    private fun trackTransferClick(tripId: String, carrierId: String) {
        val payload = HashMap<String, String>()
        payload["trip_id"] = tripId
        payload["carrier_id"] = carrierId
        val anonPayloadJson = Gson().toJson(payload)
        AnalyticsManager.trackStructuredEvent("search_results", "click", "transfer_details", anonPayloadJson)
    }

    /**
     * Replaces the map with an empty one so every position reads as collapsed on its next bind.
     * Visible rows are not redrawn by this call.
     */
    fun resetExpandedTrips() {
        expandedTrips = SparseBooleanArray()
    }

    /**
     * Clears previous leg views first because the holder may be recycled from another trip. The
     * child order produced here is what bindLegAmenities indexes into.
     */
    private fun bindLegs(holder: TripResultViewHolder, trip: MultiTripModel) {
        holder.expandedCardTrip.removeAllViews()
        if (trip.isMultiLegged) {
            bindMultiLegTriplegs(holder, trip)
        } else {
            bindSingleLeg(holder, trip)
        }
    }

    /**
     * First restores the stored state for this position, then installs the toggle. The toggle
     * reads the card's current visibility rather than the array, and both paths write the new
     * state back.
     */
    private fun bindExpandToggle(holder: TripResultViewHolder, trip: MultiTripModel, position: Int) {
        if (expandedTrips.get(position, false)) {
            expandTrip(holder, trip, position)
        } else {
            collapseTrip(holder, trip, position)
        }
        holder.detailsPill.setOnClickListener {
            if (holder.expandedCard.visibility == View.VISIBLE) {
                collapseTrip(holder, trip, position)
            } else {
                expandTrip(holder, trip, position)
            }
        }
    }

    private fun bindDuration(holder: TripResultViewHolder, trip: MultiTripModel) {
        holder.duration.text = DateUtils.formatHoursDecimal(trip.durationInHours)
    }

    private fun bindLuxury(holder: TripResultViewHolder, trip: MultiTripModel) {
        holder.luxuryPill.visibility = if (trip.features.luxury) View.VISIBLE else View.GONE
    }

    /**
     * Tapping anywhere on the collapsed card selects the trip. expandTrip clears this listener and
     * collapseTrip reinstates it.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun bindDetailsButton(holder: TripResultViewHolder, trip: MultiTripModel, position: Int) {
        holder.container.setOnClickListener { activity.onTripSelected(position, trip) }
    }

    /**
     * City labels append the state when one is present, e.g. "Austin" plus "TX" gives "Austin,
     * TX".
     */
    private fun bindStations(holder: TripResultViewHolder, trip: MultiTripModel) {
        holder.originStation.text = trip.depart_name
        holder.originCity.text =
            if (trip.depart_state.isEmpty()) trip.depart_cityname else TextUtils.join(
                ", ",
                arrayOf(trip.depart_cityname, trip.depart_state)
            )

        holder.destinationStation.text = trip.arrive_name
        holder.destinationCity.text = if (trip.arrive_state.isEmpty()) trip.arrive_cityname else TextUtils.join(
            ", ",
            arrayOf(trip.arrive_cityname, trip.arrive_state)
        )

        // A missing stats entry counts as not an exact match, so the nearby button is shown. With
        // the flag off, true is passed so the button is hidden whatever the stats say.
        if (originMatchEnabled) {
            val exactOriginMatch = psearchMetaTripsStats[trip.trip_id]?.exactOriginMatch ?: false
            setupOriginButton(holder, exactOriginMatch)
        } else {
            setupOriginButton(holder, true)
        }
        if (destinationMatchEnabled) {
            val exactDestMatch = psearchMetaTripsStats[trip.trip_id]?.exactDestMatch ?: false
            setupDestinationButton(holder, exactDestMatch)
        } else {
            setupDestinationButton(holder, true)
        }
    }

    private fun bindPrice(holder: TripResultViewHolder, trip: MultiTripModel) {
        holder.price.text = CurrencyManager.formatPrice(activity, trip.multiTripPrice)
    }

    /**
     * Old promo views are removed before new ones are added, because the group may still hold
     * children from a recycled row.
     */
    private fun bindPromotions(holder: TripResultViewHolder, trip: MultiTripModel) {
        if (trip.hasPromotion()) {
            holder.promocodeGroup.visibility = View.VISIBLE
            holder.promocodeGroup.removeAllViews()
            addPromotions(holder.promocodeGroup, trip)
        } else {
            holder.promocodeGroup.visibility = View.GONE
        }
    }

    /**
     * Only ratings of 4.0 and above are shown, with one decimal, e.g. 4.0 shows as "4.0".
     */
    private fun bindRating(holder: TripResultViewHolder, trip: MultiTripModel) {
        if (trip.reviews == null) {
            holder.ratingGroup.visibility = View.GONE
        } else {
            if (trip.reviews!!.overall < 4.0) { //filter out ratings < 4
                holder.ratingGroup.visibility = View.GONE
            } else {
                holder.ratingGroup.visibility = View.VISIBLE
                val rating = String.format("%.1f", trip.reviews!!.overall)
                holder.rating.text = rating
            }
        }
    }

    /**
     * Adds the offset (in hours) to the UTC seconds, truncates to whole seconds and converts to
     * milliseconds, giving a Date whose UTC fields are the local time.
     */
    private fun bindTimes(holder: TripResultViewHolder, trip: MultiTripModel) {
        val depart = Date((trip.depart_datetime_utc + trip.depart_timezone_offset * 3600.0).toLong() * 1000)
        holder.departureTime.text = timeFormat.format(depart).lowercase()
        val arrive = Date((trip.arrive_datetime_utc + trip.arrive_timezone_offset * 3600.0).toLong() * 1000)
        holder.arrivalTime.text = timeFormat.format(arrive).lowercase()

        val hour = hourFormat.format(depart).toInt()
        val minutes = minuteFormat.format(depart).toInt()

        // Counts how many midnights the trip crosses by adding the duration to the departure time
        // of day. Example: a 22:30 start with 3.0 hours gives 79,200,000 + 1,800,000 + 10,800,000
        // = 91,800,000 ms. Divided by 86,400,000 that is 1.06, which truncates to 1 and shows
        // "+1". Anything under a day after midnight shows nothing.
        val arrivalDateInMillis = (hour * 3_600_000) + (minutes * 60_000) + (trip.durationInHours * 3_600_000)
        val arrivalDayAhead = (arrivalDateInMillis / 86_400_000).toInt()
        if (arrivalDayAhead > 0) {
            holder.arrivalDay.text = "+$arrivalDayAhead"
            holder.arrivalDay.visibility = View.VISIBLE
            holder.arrivalDayIcon.visibility = View.VISIBLE
        } else {
            holder.arrivalDay.visibility = View.GONE
            holder.arrivalDayIcon.visibility = View.GONE
        }
    }

    /**
     * One transfer uses the singular string and more than one the plural. Any other count, zero or
     * negative, is shown as the plural string with 0.
     */
    private fun bindTransfers(holder: TripResultViewHolder, trip: MultiTripModel) {
        val transfers = trip.numTransfers
        if (transfers == 1) {
            holder.directPill.text =
                String.format(activity.resources.getString(R.string.quaridex_transfer), transfers)
        } else if (transfers > 1) {
            holder.directPill.text =
                String.format(activity.resources.getString(R.string.quaridex_transfers), transfers)
        } else {
            holder.directPill.text =
                String.format(activity.resources.getString(R.string.quaridex_transfers), 0)
        }
    }

    /**
     * For multi-leg trips, vehicle types are gathered only from non-connection legs. distinct()
     * then drops repeats while keeping the first-seen order.
     */
    private fun bindVehicleTypes(holder: TripResultViewHolder, trip: MultiTripModel) {
        holder.vehicleTypesGroup.removeAllViews()

        val vehicleTypesList = arrayListOf<String>()
        if (trip.isMultiLegged) {
            trip.triplegs!!.filter { !it.isConnection }.forEach { leg ->
                leg.vehicle_types?.let { vehicleTypesList.addAll(it) }
            }
        } else {
            trip.vehicle_types?.let { vehicleTypesList.addAll(it) }
        }

        val distinctVehicleTypes = vehicleTypesList.distinct()

        distinctVehicleTypes.forEach {
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            val imageView = ImageView(activity)
            when (it) {
                "flight" -> {
                    imageView.setImageResource(R.drawable.plane_iron)
                }
                "bus" -> {
                    imageView.setImageResource(R.drawable.bus_iron)
                }
                "auto" -> {
                    imageView.setImageResource(R.drawable.car_iron)
                }
                "ferry" -> {
                    imageView.setImageResource(R.drawable.ferry_iron)
                }
                "train" -> {
                    imageView.setImageResource(R.drawable.train_iron)
                }
            }
            //set right margin for every iconView except the last one
            if (holder.vehicleTypesGroup.childCount != distinctVehicleTypes.size - 1) {
                params.setMargins(0, 0, ContextUtils.dpToPx(activity, 8f), 0)
            }
            imageView.layoutParams = params
            holder.vehicleTypesGroup.addView(imageView)
        }

        // "MIX" stands for a trip spanning carriers, so a generic label is shown instead of a
        // cache lookup.
        if (trip.carrier == "MIX") {
            holder.carrier.text = activity.getString(R.string.quaridex_multiple_carriers)
        } else {
            holder.carrier.text = CarrierCache.getCarrierName(trip.carrier)
        }

        // The e-ticket pill shows only when the carrier is cached, has ticket-delivery data, and
        // that data says eTicket is true; any missing piece hides it.
        val carrier = CarrierCache.getCarrier(trip.carrier)
        val ticketDelivery = carrier?.ticketDelivery
        if (carrier == null || ticketDelivery == null || !ticketDelivery.eTicket) {
            holder.eticketPill.visibility = View.GONE
        } else {
            holder.eticketPill.visibility = View.VISIBLE
        }
    }

    /**
     * Both station lookups run off the main thread via doAsync, and the result is handled back on
     * the UI thread. If either lookup returns null, a generic error toast appears and no maps
     * intent is sent. Otherwise a hint toast is shown before directions open between the two
     * stations.
     */
    private fun openDirections(originId: String, destId: String) {
        AnalyticsManager.trackScreenView("Directions Screen")
        doAsync {
            val orgLoc: StationResponseModel? =
                BuildInfo.getDalratroApplication(activity)?.clientAPIManager?.getStation(originId)
            val dstLoc: StationResponseModel? =
                BuildInfo.getDalratroApplication(activity)?.clientAPIManager?.getStation(destId)
            uiThread {
                if (orgLoc == null || dstLoc == null) {
                    Toast.makeText(
                        activity, activity.getString(R.string.error_generic_message), Toast.LENGTH_SHORT
                    ).show()
                } else {
                    val directions = String.format(
                        activity.getString(R.string.tripsummary_directions),
                        activity.getString(R.string.dalratro_app_name)
                    )
                    Toast.makeText(activity, directions, Toast.LENGTH_SHORT).show()

                    ContextUtils.openMapsDirections(
                        activity, orgLoc.result.loc.lat, orgLoc.result.loc.lng, orgLoc.result.name,
                        dstLoc.result.loc.lat, dstLoc.result.loc.lng, dstLoc.result.name
                    )
                }
            }
        }
    }

    /**
     * Appends one view per tripleg in list order, using a connection view or a leg view, so child
     * indices match tripleg indices.
     */
    private fun bindMultiLegTriplegs(holder: TripResultViewHolder, trip: MultiTripModel) {
        trip.triplegs?.forEach { leg ->
            if (leg.isConnection) {
                addConnectionView(holder, trip, leg)
            } else {
                addLegView(holder, trip, leg)
            }
        }
    }

    /**
     * Always passes the trip id. Itinerary info is added only when hasCompleteItineraryInfo() is
     * true, so RouteInformationActivity may receive just the id.
     */
    private fun openRouteInformation(trip: MultiTripModel) {
        trackTransferClick(trip.trip_id, trip.carrier)
        val intent = Intent(activity, RouteInformationActivity::class.java)
        intent.putExtra("trip_id", trip.trip_id)
        if (trip.hasCompleteItineraryInfo()) {
            intent.putExtra("itinerary_info", trip.itinerary_info)
        }
        activity.startActivity(intent)
    }

    /**
     * Same background lookup as openDirections but for one station, opening a location on the map
     * instead of a route.
     */
    private fun openMaps(stationId: String) {
        AnalyticsManager.trackScreenView("Maps Screen")
        doAsync {
            val station = BuildInfo.getDalratroApplication(activity)?.clientAPIManager?.getStation(stationId)
            uiThread {
                if (station == null) {
                    Toast.makeText(
                        activity, activity.getString(R.string.error_generic_message),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    val directions = String.format(
                        activity.getString(R.string.tripsummary_station),
                        activity.getString(R.string.dalratro_app_name)
                    )
                    Toast.makeText(activity, directions, Toast.LENGTH_SHORT).show()
                    ContextUtils.openMapsLocation(
                        activity, station.result.loc.lat, station.result.loc.lng, station.result.name
                    )
                }
            }
        }
    }

    /**
     * Passing the trip as its own leg makes addLegView take its trip == tripleg branch, which
     * shows both direction icons and the solid-solid path.
     */
    private fun bindSingleLeg(holder: TripResultViewHolder, trip: MultiTripModel) = addLegView(holder, trip, trip)

    /**
     * position is a child index in expandedCardTrip, not an adapter position, so the leg view must
     * already exist or getChildAt returns null. post queues the amenities bind on the view's
     * message queue instead of running it during the current bind.
     */
    private fun bindLegAmenities(holder: TripResultViewHolder, leg: MultiTripModel, position: Int) {
        val legView = holder.expandedCardTrip.getChildAt(position)
        val amenities = legView.findViewById<LinearLayout>(R.id.amenities)
        amenities.post {
            TripResultBinder.bindAmenities(amenities, leg)
        }
    }

    /**
     * Builds the layover row for one connection entry. tripLegs is checked after inflating, so a
     * trip without triplegs adds nothing.
     */
    private fun addConnectionView(
        holder: TripResultViewHolder, trip: MultiTripModel, nextLeg: MultiTripModel
    ) {
        val connection =
            LayoutInflater.from(activity)
                .inflate(
                    R.layout.trip_connection_item,
                    null
                )
        val tripLegs = trip.triplegs ?: return
        connection.findViewById<TextView>(R.id.tv_location).setTypeface(null, Typeface.ITALIC)
        connection.findViewById<TextView>(R.id.tv_connection_duration).setTypeface(null, Typeface.ITALIC)
        // The directions icon routes between the connection's own depart and arrive stations,
        // which are where the traveller changes.
        connection.findViewById<ImageView>(R.id.ai_directions).setOnClickListener {
            trackConnectionClick(trip.trip_id, nextLeg.depart_id, nextLeg.arrive_id)
            openDirections(nextLeg.depart_id, nextLeg.arrive_id)
        }
        // Layover runs from the element before this connection to the one after it, found via
        // indexOf (equals; the first match wins). Example: legs [A, conn, B] use A and B. At
        // either end of the list, getOrNull returns null and first() or last() is used instead.
        connection.findViewById<TextView>(R.id.tv_connection).text =
            DateUtils.formatLayover(tripLegs.getOrNull(tripLegs.indexOf(nextLeg) - 1) ?: tripLegs.first(), tripLegs.getOrNull(tripLegs.indexOf(nextLeg) + 1) ?: tripLegs.last())
        holder.expandedCardTrip.addView(connection)
    }

    // child views of expandedCardTrip follow the triplegs order, connections included
    private fun bindAllLegAmenities(holder: TripResultViewHolder, trip: MultiTripModel) {
        trip.triplegs?.forEachIndexed { index, leg ->
            if (!leg.isConnection) {
                bindLegAmenities(holder, leg, index)
            }
        }
    }

    /**
     * When any promotion was applied, only applied ones are shown; otherwise the auto-enabled ones
     * are. Ids with no matching definition are skipped.
     */
    private fun addPromotionsFromModel(contentView: LinearLayout, promotions: PromotionModel) {
        if (promotions.applied.isNotEmpty()) {
            //promotion was applied
            promotions.applied.forEach { tripId ->
                val promotion = promotions.definitions[tripId] ?: return@forEach
                addDiscountViews(contentView, promotion, true)
            }
        } else {
            //promotion was not applied
            promotions.auto_enabled.forEach { tripId ->
                val promotion = promotions.definitions[tripId] ?: return@forEach
                addDiscountViews(contentView, promotion, false)
            }
        }
    }

    /**
     * A definition can carry both a rate and an amount, giving up to two lines. Each line is added
     * only when its text is non-empty.
     */
    private fun addDiscountViews(
        contentView: LinearLayout, promotion: PromotionDefinitionModel, promoApplied: Boolean
    ) {
        val rate = promotion.discount.rate
        if (rate != null) {
            val percentDiscount = formatPercentDiscount(rate)
            if (percentDiscount.isNotEmpty()) {
                val discountView = createDiscountView(percentDiscount, promoApplied)
                contentView.addView(discountView)
            }
        }
        val amount = promotion.discount.amount
        if (amount != null) {
            val amountDiscount = formatAmountDiscount(amount)
            if (amountDiscount.isNotEmpty()) {
                val discountView = createDiscountView(amountDiscount, promoApplied)
                contentView.addView(discountView)
            }
        }
    }

    /**
     * A single generic "save more" line, styled as applied or not, used for multi-leg trips in
     * place of per-promotion lines.
     */
    private fun addSaveMoreView(contentView: LinearLayout, promotionApplied: Boolean) {
        val saveMoreView =
            createDiscountView(activity.getString(R.string.quaridex_discount_save_more), promotionApplied)
        contentView.addView(saveMoreView)
    }

    /**
     * Multi-leg trips get one summary line rather than each leg's definitions. Single-leg trips
     * list their own promotion model.
     */
    private fun addPromotions(contentView: LinearLayout, trip: MultiTripModel) {
        if (!trip.hasPromotion()) {
            //trip has no promotions
            return
        } else if (trip.isMultiLegged) {
            //trip is multileg with one or more promotions
            addSaveMoreView(contentView, trip.hasAppliedPromotion())
        } else {
            //trip has promotions
            trip.promotions?.let { addPromotionsFromModel(contentView, it) }
        }
    }

    /**
     * Inflates a fresh leg view on every bind, so colours, sizes and listeners start from layout
     * defaults. That is why the route-details styling below has no branch to undo it. The tag
     * holds the leg's trip_id.
     */
    private fun addLegView(holder: TripResultViewHolder, trip: MultiTripModel, tripleg: MultiTripModel) {
        val leg =
            LayoutInflater.from(activity)
                .inflate(R.layout.trip_leg_item, null) as LinearLayout
        leg.tag = tripleg.trip_id

        val departCityname = tripleg.depart_cityname
        val departState = tripleg.depart_state
        val departCountry = tripleg.depart_country
        val departName = tripleg.depart_name

        val arriveCityname: String = tripleg.arrive_cityname
        val arriveState: String = tripleg.arrive_state
        val arriveCountry: String = tripleg.arrive_country
        val arriveName: String = tripleg.arrive_name

        val departDatetimeUtc: Double = tripleg.depart_datetime_utc.toDouble()
        val departTimezoneOffset: Double = tripleg.depart_timezone_offset
        // Same local-time shift as bindTimes, but milliseconds are computed before truncation.
        // Example: 3,600 s with offset -5 gives 3,600 - 18,000 = -14,400 s, which formats in UTC
        // as 20:00 on the previous day.
        val departTime =
            Date(((departDatetimeUtc + departTimezoneOffset * 3_600.0) * 1_000.0).toLong())
        val departTimeString = timeFormat.format(departTime)
        leg.findViewById<TextView>(R.id.tv_depart_time).text =
            DateUtils.normalizeMeridiem(departTimeString)

        val arriveDatetimeUtc: Double = tripleg.arrive_datetime_utc.toDouble()
        val arriveTimezoneOffset: Double = tripleg.arrive_timezone_offset
        val arriveTime = Date(
            ((arriveDatetimeUtc + arriveTimezoneOffset * 3_600.0) * 1_000.0).toLong()
        )
        val arriveTimeString = timeFormat.format(arriveTime)
        leg.findViewById<TextView>(R.id.tv_time_arr).text =
            DateUtils.normalizeMeridiem(arriveTimeString)

        val departDateLocalFormatted = dateFormat.format(departTime)
        val arriveDateLocalFormatted: String = dateFormat.format(arriveTime)

        // The arrival date is shown only when the local arrival date differs from the local
        // departure date; same-day legs leave it blank.
        val arrivalDateView = leg.findViewById<TextView>(R.id.tv_date_arr)
        arrivalDateView.text = if (arriveDateLocalFormatted == departDateLocalFormatted) {
            ""
        } else {
            arriveDateLocalFormatted
        }

        // Within one country, the country is left off the labels. Across countries it is appended,
        // e.g. "Lyon, France", or with a state "Austin, TX, USA".
        if (departCountry == arriveCountry) {
            leg.findViewById<TextView>(R.id.tv_location_dep).text = if (TextUtils.isEmpty(departState)) {
                departCityname
            } else {
                TextUtils.join(", ", arrayOf(departCityname, departState))
            }

            leg.findViewById<TextView>(R.id.tv_location_arr).text =
                if (TextUtils.isEmpty(arriveState)) {
                    arriveCityname
                } else {
                    TextUtils.join(", ", arrayOf(arriveCityname, arriveState))
                }
        } else {
            leg.findViewById<TextView>(R.id.tv_location_dep).text =
                if (TextUtils.isEmpty(departState)) {
                    TextUtils.join(", ", arrayOf(departCityname, departCountry))
                } else {
                    TextUtils.join(", ", arrayOf(departCityname, departState, departCountry))
                }

            leg.findViewById<TextView>(R.id.tv_location_arr).text =
                if (TextUtils.isEmpty(arriveState)) {
                    TextUtils.join(", ", arrayOf(arriveCityname, arriveCountry))
                } else {
                    TextUtils.join(", ", arrayOf(arriveCityname, arriveState, arriveCountry))
                }
        }

        leg.findViewById<TextView>(R.id.tv_carrier).text = CarrierCache.getCarrierName(tripleg.carrier)

        leg.findViewById<TextView>(R.id.tv_station_dep).text = departName
        leg.findViewById<TextView>(R.id.tv_station_arr).text = arriveName


        leg.findViewById<TextView>(R.id.tv_price).text =
            CurrencyManager.formatPrice(activity, tripleg.multiTripPrice)
        val progressBar = leg.findViewById<ProgressBar>(R.id.progressbar)
        progressBar.visibility = View.GONE

        // Three cases decide the path graphic and direction icons: a single-leg trip (the trip is
        // its own leg) shows both ends; the first element of triplegs shows only departure; any
        // other leg shows only arrival. INVISIBLE keeps the hidden icon's space so columns stay
        // aligned. The first leg emphasises departure and later legs emphasise arrival through
        // colour and a 16 versus 14 sp text size.
        if (trip == tripleg) {
            leg.findViewById<ImageView>(R.id.ai_directions_dep).visibility = View.VISIBLE
            leg.findViewById<ImageView>(R.id.ai_directions_arr).visibility = View.VISIBLE
            leg.findViewById<ImageView>(R.id.trip_path_view).setImageResource(R.drawable.trip_solid_solid)
        } else if (trip.triplegs?.get(0) == tripleg) {
            leg.findViewById<ImageView>(R.id.ai_directions_dep).visibility = View.VISIBLE
            leg.findViewById<ImageView>(R.id.ai_directions_arr).visibility = View.INVISIBLE
            leg.findViewById<ImageView>(R.id.trip_path_view).setImageResource(R.drawable.trip_solid_open)

            // styling for 1st leg
            val departTimeView = leg.findViewById<TextView>(R.id.tv_depart_time)
            departTimeView.setTextColor(ContextCompat.getColor(activity, R.color.w_obsidian))
            departTimeView.setTextSize(16f)

            leg.findViewById<TextView>(R.id.tv_location_dep).setTextSize(16f)

            val arriveTimeView = leg.findViewById<TextView>(R.id.tv_time_arr)
            arriveTimeView.setTextColor(ContextCompat.getColor(activity, R.color.w_space_gray))
            arriveTimeView.setTextSize(14f)
            leg.findViewById<TextView>(R.id.tv_location_arr).setTextSize(14f)
        } else {
            leg.findViewById<ImageView>(R.id.ai_directions_dep).visibility = View.INVISIBLE
            leg.findViewById<ImageView>(R.id.ai_directions_arr).visibility = View.VISIBLE
            leg.findViewById<ImageView>(R.id.trip_path_view).setImageResource(R.drawable.trip_open_solid)

            // styling for following legs
            val departTimeView = leg.findViewById<TextView>(R.id.tv_depart_time)
            departTimeView.setTextColor(ContextCompat.getColor(activity, R.color.w_space_gray))
            departTimeView.setTextSize(14f)
            leg.findViewById<TextView>(R.id.tv_location_dep).setTextSize(14f)

            val arriveTimeView = leg.findViewById<TextView>(R.id.tv_time_arr)
            arriveTimeView.setTextColor(ContextCompat.getColor(activity, R.color.w_obsidian))
            arriveTimeView.setTextSize(16f)
            leg.findViewById<TextView>(R.id.tv_location_arr).setTextSize(16f)
        }

        // The transfer label appears only when the leg has both transfers and route details. Every
        // other case hides it.
        val numTransfers = tripleg.numTransfers
        if (numTransfers > 0 && tripleg.hasRouteDetails()) {
            leg.findViewById<TextView>(R.id.tv_transfers).text =
                String.format(activity.getString(R.string.quaridex_trsf), numTransfers)
            leg.findViewById<TextView>(R.id.tv_transfers).visibility = View.VISIBLE
        } else if (tripleg.hasRouteDetails()) {
            leg.findViewById<TextView>(R.id.tv_transfers).visibility = View.GONE
        } else {
            leg.findViewById<TextView>(R.id.tv_transfers).visibility = View.GONE
        }

        val vehicleTypes = tripleg.vehicle_types
        if (vehicleTypes?.isNotEmpty() == true) {
            leg.findViewById<TextView>(R.id.tv_vehicle).visibility = View.VISIBLE
            leg.findViewById<TextView>(R.id.tv_vehicle).text =
                TextFormatter.vehicleTypeLabels(activity, vehicleTypes)
        } else {
            leg.findViewById<TextView>(R.id.tv_vehicle).visibility = View.GONE
        }

        val duration = tripleg.durationInHours
        leg.findViewById<TextView>(R.id.tv_duration).text = DateUtils.formatHoursDecimal(duration)

        // With route details, the three route fields turn blue and the route block opens
        // RouteInformationActivity for this leg, not the whole trip.
        if (tripleg.hasRouteDetails()) {
            leg.findViewById<TextView>(R.id.tv_transfers)
                .setTextColor(ContextCompat.getColor(activity, R.color.w_blue_pill_text_color))
            leg.findViewById<TextView>(R.id.tv_vehicle)
                .setTextColor(ContextCompat.getColor(activity, R.color.w_blue_pill_text_color))
            leg.findViewById<TextView>(R.id.tv_duration)
                .setTextColor(ContextCompat.getColor(activity, R.color.w_blue_pill_text_color))
            leg.findViewById<LinearLayout>(R.id.route_info).setOnClickListener {
                openRouteInformation(tripleg)
            }
        }

        // The activity-level amenities panel is hidden each time a leg view is built. It is filled
        // from the tapped leg only when its amenities row is clicked.
        activity.findViewById<AmenitiesView>(R.id.amenitiesView).hideAnimated(false)
        val amenitiesView = leg.findViewById<LinearLayout>(R.id.amenities)
        amenitiesView.setOnClickListener {
            trackAmenitiesClick(tripleg.trip_id, tripleg.carrier)
            activity.findViewById<AmenitiesView>(R.id.amenitiesView).setup(tripleg)
            activity.findViewById<AmenitiesView>(R.id.amenitiesView).showAnimated()
        }

        // Each end opens the map at its own station and logs which station was tapped.
        leg.findViewById<ImageView>(R.id.ai_directions_dep).setOnClickListener {
            trackDirectionsClick(tripleg.trip_id, tripleg.depart_id)
            openMaps(tripleg.depart_id)
        }

        leg.findViewById<ImageView>(R.id.ai_directions_arr).setOnClickListener {
            trackDirectionsClick(tripleg.trip_id, tripleg.arrive_id)
            openMaps(tripleg.arrive_id)
        }

        leg.findViewById<ImageView>(R.id.tripinfo_icon).visibility = View.GONE
        leg.findViewById<ImageView>(R.id.tripinfo_icon).tag = "tripinfo_icon"
        leg.findViewById<TextView>(R.id.fare_class).visibility = View.GONE
        leg.findViewById<TextView>(R.id.fare_class).tag = "fare_class"
        leg.findViewById<LinearLayout>(R.id.ll_tripinfo).tag = "tripinfo"

        holder.expandedCardTrip.addView(leg)
    }

    /**
     * One extra row for the booking-advice card at position 0, so an empty result list still shows
     * one item.
     */
    override fun getItemCount(): Int {
        return psearchResults.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // position 0 shows the booking advice, results start at position 1
        if (position == 0) return adviceViewType
        // A "RENTALCARS" trip id marks the rental-car promo row, not a real trip.
        return if (psearchResults[position - 1].trip_id == "RENTALCARS") rentalCarViewType else tripViewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // BOOK is chosen when the departure falls before a point 60 days from now, otherwise WAIT.
        // Example: a departure 30 days away gives BOOK, and one 90 days away gives WAIT.
        if (position == 0 && holder is BookingAdviceViewHolder) {
            val calendar = Calendar.getInstance()
            calendar.time = Date()
            calendar.add(Calendar.DATE, 60)
            val departureDateMinus60 = calendar.time
            val advice = if (departureDate < departureDateMinus60) Advice.BOOK else Advice.WAIT
            holder.actionView.text = advice.action(activity.applicationContext)
            holder.contentView.text = advice.content(activity.applicationContext)
            holder.actionView.setTextColor(activity.applicationContext.getColor(advice.color()))
            return
        }
        // Trip rows are offset by one for the advice row. Bind order matters: bindLegs must add
        // the leg views before bindExpandToggle, because expanding binds amenities by child index.
        // bindDetailsButton's listener may then be cleared by expandTrip. The adapter position
        // (not the list index) is what expandedTrips and onTripSelected receive.
        val trip = psearchResults[position - 1]
        if (holder is TripResultViewHolder) {
            bindStations(holder, trip)
            bindTimes(holder, trip)
            bindDuration(holder, trip)
            bindTransfers(holder, trip)
            bindLuxury(holder, trip)
            bindVehicleTypes(holder, trip)
            bindRating(holder, trip)
            bindPrice(holder, trip)
            bindPromotions(holder, trip)
            bindDetailsButton(holder, trip, position)
            bindLegs(holder, trip)
            bindExpandToggle(holder, trip, position)
        } else if (holder is RentalCarViewHolder) {
            holder.rentalCarContainer.setOnClickListener {
                activity.openLiveSearchAd()
            }
            //default rental car price of 30
            holder.rentalCarPrice.text = CurrencyManager.formatConvertedPrice(activity, BigDecimal(30))
        }
    }

    /**
     * Any view type other than the three constants throws, which would happen if getItemViewType
     * returned a new value without a matching case here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            tripViewType -> {
                val view = layoutInflater.inflate(R.layout.item_quaridex, parent, false)
                TripResultViewHolder(view)
            }
            rentalCarViewType -> {
                val view = layoutInflater.inflate(R.layout.item_quaridex_rental_car, parent, false)
                RentalCarViewHolder(view)
            }
            adviceViewType -> {
                val view = layoutInflater.inflate(R.layout.booking_advice_view, parent, false)
                BookingAdviceViewHolder(view)
            }
            else -> throw RuntimeException("There is no type that matches the type $viewType")
        }
    }

    /**
     * Looks up every child view once when the holder is created, so binds reuse the same
     * references across recycling.
     */
    class TripResultViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        val container: LinearLayout = itemView.findViewById(R.id.container)
        val departureTime: TextView = itemView.findViewById(R.id.quaridex_departure_time)
        val arrivalTime: TextView = itemView.findViewById(R.id.quaridex_arrival_time)
        val originStation: TextView = itemView.findViewById(R.id.quaridex_origin_station)
        val originCity: TextView = itemView.findViewById(R.id.quaridex_origin_city)
        val originCityGroup: ConstraintLayout = itemView.findViewById(R.id.quaridex_origin_city_group)
        val destinationStation: TextView = itemView.findViewById(R.id.quaridex_destination_station)
        val destinationCity: TextView = itemView.findViewById(R.id.quaridex_destination_city)
        val destinationCityGroup: ConstraintLayout = itemView.findViewById(R.id.quaridex_destination_city_group)
        val price: TextView = itemView.findViewById(R.id.quaridex_price)
        val arrivalDay: TextView = itemView.findViewById(R.id.quaridex_arrival_day)
        val arrivalDayIcon: ImageView = itemView.findViewById(R.id.quaridex_arrival_day_icon)
        val detailsPill: TextView = itemView.findViewById(R.id.quaridex_details_pill)
        val directPill: TextView = itemView.findViewById(R.id.quaridex_direct_trip_pill)
        val eticketPill: TextView = itemView.findViewById(R.id.quaridex_eticket_pill)
        val luxuryPill: TextView = itemView.findViewById(R.id.quaridex_luxury_pill)
        val duration: TextView = itemView.findViewById(R.id.quaridex_duration)
        val carrier: TextView = itemView.findViewById(R.id.quaridex_carrier)
        val ratingGroup: ConstraintLayout = itemView.findViewById(R.id.quaridex_rating_group)
        private val ratingIcon: ImageView = itemView.findViewById(R.id.quaridex_rating_icon)
        val rating: TextView = itemView.findViewById(R.id.quaridex_rating)
        val vehicleTypesGroup: LinearLayout = itemView.findViewById(R.id.quaridex_vehicle_types_group)
        val expandedCard: ConstraintLayout = itemView.findViewById(R.id.expanded_search_card)
        val expandedCardTrip: LinearLayout = itemView.findViewById(R.id.expanded_search_card_trip)
        val select: TextView = itemView.findViewById(R.id.quaridex_select)
        val promocodeGroup: LinearLayout = itemView.findViewById(R.id.quaridex_promocode_group)
    }

    /**
     * Holder for the rental-car promo row, with its tap target and price text.
     */
    class RentalCarViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rentalCarContainer: ConstraintLayout = itemView.findViewById(R.id.rental_car_container)
        val rentalCarPrice: TextView = itemView.findViewById(R.id.rental_car_price)
    }

    /**
     * Holder for the advice card at position 0, whose action and content text are filled from
     * Advice.
     */
    class BookingAdviceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val adviceView: ConstraintLayout = itemView.findViewById(R.id.booking_advice_view)
        val actionView: TextView = itemView.findViewById(R.id.booking_advice_action_view)
        val contentView: TextView = itemView.findViewById(R.id.booking_advice_content_view)
    }
}
