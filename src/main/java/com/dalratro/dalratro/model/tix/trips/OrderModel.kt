package com.dalratro.dalratro.model.tix.trips

import com.dalratro.dalratro.model.booking.TravelersModel
import java.io.Serializable

/**
 * Represents a users Booked order. An Order contains one or more Tickets
 *
 * Example:
 * ```
        {
          "order": {
            "orderId": "23FE79C",
            "source": "dalratro",
            "cancellation": null,
            "confirmation_id": "201708-TKYMDB6VEXTE23",
            "orderDateTimeUTC": 1501367691100,
            "tickets": [
              {
                "ticketId": "23FE79C-0",
                "travelers": [
                  {
                    "passengerType": "adult"
                  }
                ],
                "trips": [
                  {
                    "departDateTimeUTC": 1503152400000,
                    "arriveDateTimeUTC": 1503166800000,
                    "departLoc": { "lat": 37.6212, "lng": -122.3790075 },
                    "arriveLoc": { "lat": 34.0522, "lng": -118.2437 },
                    "departStationName": "MTA SFO & LA",
                    "arriveStationName": "MTA SFO & LA",
                    "departStation": {
                      "loc": { "lat": 37.6212, "lng": -122.379 },
                      "name": "SFO International Airport",
                      "address": {
                        "street": "San Francisco Airport",
                        "city": "San Francisco",
                        "region": "CA",
                        "postalCode": "94128",
                        "countryCode": "US"
                      },
                      "mapsLink": "https://maps.google.com?q=37.6212,-122.379"
                    },
                    "arriveStation": {
                      "loc": { "lat": 34.0522, "lng": -118.2437 },
                      "name": "SFO International Airport",
                      "address": {
                        "street": "763 Aviation H",
                        "city": "San Francisco",
                        "region": "CA",
                        "postalCode": "94102",
                        "countryCode": "US"
                      },
                      "mapsLink": "https://maps.google.com?q=34.0522,-118.2437"
                    },
                    "operator": { "name": "MTA SFO & LA", "id": 1 },
                    "mode": "air",
                    "deliveryInstructions": { "type": "WILL_CALL", "idRequired": true },
                    "tripId": "23FE79C-0-0"
                  }
                ],
                "tickets": [
                  {
                    "fareAmount": 30,
                    "deliveryFeeAmount": 5,
                    "netFareAmount": 35,
                    "amount": 35,
                    "currency": "USD",
                    "passengerType": "adult"
                  }
                ],
                "totalTicketAmount": 35
              }
            ],
            "googlePayJwt": "openssl enc -base64 -in  redeem_params -out out.txt"
          }
        }
 ```
 */
data class OrderModel(
    val orderId: String,
    val confirmation_id: String?,
    val source: String,
    val cancellation: CancellationModel?,
    val tickets: List<TicketsModel>,
    val googlePayJwt: String?,
    val tag: String) : Serializable {

  // First real ticket
  val firstTicket: TicketModel?
    get() = if (tickets.isEmpty()) null else tickets[0].ticket

  // First leg in trip
  val firstTrip: TripsModel?
    get() = if (tickets.isEmpty()) null else if (tickets[0].trips.isEmpty()) null else tickets[0].trips[0]

  /**
   * Earliest departure across every trip of every ticket, not just firstTrip, in epoch
   * milliseconds as in the example.
   */
  val departDateTimeUTC: Long
    get() {
      var min = Long.MAX_VALUE
      for (tickets in tickets) {
        for (trip in tickets.trips) {
          if (trip.departDateTimeUTC < min) {
            min = trip.departDateTimeUTC
          }
        }
      }
      // Long.MAX_VALUE means no trip was found, whether tickets is empty or every ticket has no
      // trips, so callers get 0 instead.
      return if (min == Long.MAX_VALUE) 0L else min
    }

  /**
   * Keeps the maximum, so this is the latest arrival of any trip in the order.
   */
  val arriveDateTimeUTC: Long
    get() {
      var max = 0L
      for (tickets in tickets) {
        for (trip in tickets.trips) {
          if (trip.arriveDateTimeUTC > max) {
            max = trip.arriveDateTimeUTC
          }
        }
      }
      // Same fallback as departDateTimeUTC: 0 when the order has no trips.
      return max
    }

  /**
   * Only the first ticket's travelers are read. An empty list comes back as null, so callers need
   * only a null check.
   */
  val travelers: List<TravelersModel>?
    get() = if (tickets.isEmpty()) null else if (tickets[0].travelers.isEmpty()) null else tickets[0].travelers

  /**
   * A null cancellation, or any status besides CANCELLED, such as REFUNDABLE or NONREFUNDABLE,
   * counts as not cancelled.
   */
  val isCancelled: Boolean
    get() = cancellation != null && cancellation.status == CancellationModel.CANCELLED
}
