/*
 * Derives keys, prices and a booking type for trips chosen from search results and their live link
 * results. A trip key is the trip id or, for a multi-legged trip, the first and last leg ids, and
 * an itinerary id joins the outbound key with an optional inbound key. A trip id is looked up
 * first in the departure trip and then in the inbound trip. Prices are read in USD from live link
 * results matched by trip id. buildAnalyticsParams combines all of these into one map of event
 * properties.
 */
package app.garvodex

import app.util2.BuildInfo
import com.dalratro.dalratro.model.live.LinkResponseModel
import com.dalratro.dalratro.model.psearch.MultiTripModel
import java.math.BigDecimal
import java.util.HashMap

object TripLinkHelper {

  private val TAG = javaClass.simpleName

  /**
   * Multi-legged trips must have triplegs set. For example, legs "A", "B", "C" give the key "A|C".
   */
  fun getTripKey(trip: MultiTripModel): String {

    return if (trip.isMultiLegged) {
      val tripleg = trip.triplegs!!
      "${tripleg.first().trip_id}|${tripleg.last().trip_id}"
    } else {
      trip.trip_id
    }
  }

  fun getLinkResponse(
      trip_id: String,
      livelinkResults: ArrayList<LinkResponseModel>): LinkResponseModel? {

    // Returns the first result whose trip id matches, or null if none does.
    return livelinkResults.find { it.result.op.data.trip_id == trip_id }
  }

  fun getItineraryId(
      departureTrip: MultiTripModel,
      inboundTrip: MultiTripModel?): String {

    // For example, outbound key "A|C" and inbound key "D" give "A|C||D"; with no inbound trip the
    // itinerary id is just "A|C".
    var outboundKey = getTripKey(departureTrip)

    return if (inboundTrip == null)
      outboundKey
    else {
      val inboundKey = getTripKey(inboundTrip)
      outboundKey + "||" + inboundKey
    }
  }

  fun containsTrip(trip_id: String, departureTrip: MultiTripModel) =
      if (departureTrip.isMultiLegged) {
        departureTrip.triplegs!!.any { it.trip_id == trip_id }
      } else {
        trip_id == departureTrip.trip_id
      }

  /**
   * Falls back to the inbound trip whenever the id is not in the departure trip, so inbound must
   * be non-null in that case.
   */
  fun selectTrip(trip_id: String, departureTrip: MultiTripModel, inbound: MultiTripModel?) =
      if (containsTrip(trip_id, departureTrip)) {
        departureTrip
      } else {
        inbound!!
      }

  // Returns the leg with trip_id when the selected trip is multi-legged, otherwise the selected trip itself.
  fun findLeg(trip_id: String, departureTrip: MultiTripModel, inbound: MultiTripModel?) :
      MultiTripModel {
    var valToCheck = selectTrip(trip_id, departureTrip, inbound)

    if (valToCheck.isMultiLegged) {
      return valToCheck.triplegs!!.first { it.trip_id == trip_id }
    }
    return valToCheck
  }

  fun sumPrices(livelinkResults: ArrayList<LinkResponseModel>): BigDecimal {
    // Adds the USD price of every live result, starting from zero, so an empty list gives 0.
    return livelinkResults.fold(BigDecimal(0.0)) { acc, model ->
      acc + model.result.op.data.getMultiTripPrice("USD")
    }
  }

  fun getPrice(trip_id: String, livelinkResults: ArrayList<LinkResponseModel>): BigDecimal {
    // Gives 0 when no live result matches the trip id.
    val multi = getTripData(trip_id, livelinkResults) ?: return BigDecimal(0.0)
    return multi.getMultiTripPrice("USD")
  }

  fun getTotalPrice(
      trip_id: String,
      departureTrip: MultiTripModel,
      inbound: MultiTripModel?,
      numPassengers: Int): BigDecimal {
    // Multiplies the price of the matched leg or trip by the passenger count; for example, 12.50
    // with 3 passengers gives 37.50.
    return findLeg(trip_id, departureTrip, inbound)
        .getMultiTripPrice("USD")
        .multiply(BigDecimal(numPassengers))
  }

  fun getTripData(trip_id: String, livelinkResults: ArrayList<LinkResponseModel>): MultiTripModel? {
    val linkResponse = getLinkResponse(trip_id, livelinkResults) ?: return null
    return linkResponse.result?.op?.data
  }

  fun getBookingType(trip_id: String, livelinkResults: ArrayList<LinkResponseModel>): String {
    val foundLinkResponse = getLinkResponse(trip_id, livelinkResults)

    // Returns "deeplink" when no live result matches or its native booking flag is off, and
    // "dalratro_native" otherwise.
    return if (foundLinkResponse == null || !foundLinkResponse.result.nativeBookingEnabled)
      "deeplink"
    else
      "dalratro_native"
  }

  fun buildAnalyticsParams(
      trip_id: String,
      departureTrip: MultiTripModel,
      inbound: MultiTripModel?,
      livelinkResults: ArrayList<LinkResponseModel>,
      numPassengers: Int,
      wheelChair: Int
  ): HashMap<String, Any> {
    val map = HashMap<String, Any>()

    map["trip_id"] = trip_id
    map["itinerary_id"] = getItineraryId(departureTrip, inbound)
    map["last_scraped"] = findLeg(trip_id, departureTrip, inbound).created
    map["price"] = getPrice(trip_id, livelinkResults)
    // Live price minus the stored price for all passengers. For example, a live price of 40.00
    // against 12.50 × 3 = 37.50 gives 2.50.
    map["price_difference"] = getPrice(trip_id, livelinkResults)
        .subtract(getTotalPrice(trip_id, departureTrip, inbound, numPassengers))
    map["passengers"] = numPassengers
    map["wheelchair_passengers"] = wheelChair
    map["booking_type"] = getBookingType(trip_id, livelinkResults)

    if (BuildInfo.isBetaBuild) {
      // Debug log lines are built here, but nothing is printed.
      TAG + "+Snowplow"
      TAG + "+Snowplow"
      "tripId: " + map["trip_id"]
      TAG + "+Snowplow"
      "itinerary_id: " + map["itinerary_id"]
      TAG + "+Snowplow"
      "last_scraped: " + map["last_scraped"]
      TAG + "+Snowplow"
      "price: " + map["price"]
      TAG + "+Snowplow"
      "price_difference: " + map["price_difference"]
      TAG + "+Snowplow"
      "passengers: " + map["passengers"]
      TAG + "+Snowplow"
      "wheelchair_passengers: " + map["wheelchair_passengers"]
      TAG + "+Snowplow"
      "booking_type: " + map["booking_type"]
    }

    return map
  }
}
