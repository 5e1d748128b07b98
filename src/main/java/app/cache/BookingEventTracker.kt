/*
 * Collects booking-screen analytics events in memory and sends them in batches. Each public track
 * method builds a property map, and the private addEvent wraps that map in a TixEventsModel
 * stamped with the current time. addEvent then appends the event to the shared pending list under
 * the object's lock. flushEvents takes the list under the same lock, serializes it to JSON and
 * passes it to the client API manager on a background thread. Of the methods here, only
 * trackExitBooking triggers a flush, so other events wait for that exit event or for an outside
 * call to flushEvents.
 */
package app.cache

import android.app.Activity
import android.util.Log
import com.google.gson.GsonBuilder
import com.dalratro.dalratro.api.model.events.TixEventsModel
import com.dalratro.dalratro.model.booking.BookingStatusResponseModel
import app.util2.BuildInfo
import org.jetbrains.anko.doAsync

object BookingEventTracker {

    /**
     * Shared between the tracking callers and flushEvents and only touched inside
     * synchronized(this). flushEvents swaps in a new list rather than clearing this one, so the
     * batch handed to the background thread is not changed by events added afterwards.
     */
    private var pendingEvents: ArrayList<TixEventsModel> = arrayListOf<TixEventsModel>().apply {  clear() }

    private val TAG: String = javaClass.simpleName

    /**
     * The timestamp is taken when the event is recorded, not when the batch is sent, so events
     * keep their order and timing even if the flush happens much later.
     */
    private fun addEvent(action: String, properties: HashMap<String, Any>) {

        val event = TixEventsModel(action, System.currentTimeMillis(), properties)

        if (BuildInfo.isBetaBuild()) { GsonBuilder().disableHtmlEscaping().create().toJson(event) }

        // Locking on the object pairs with the swap in flushEvents, so an event is never added to
        // a list that is already being serialized.
        synchronized(this) { pendingEvents.add(event) }
    }

    // When entering booking screen view
    fun trackEnterBooking(tripIds: ArrayList<String>, locale: String, itineraryId: String, bookingSessionId: String) {
        val data = HashMap<String, Any>()
        data["trip_ids"] = tripIds
        data["locale"] = locale
        data["itinerary_id"] = itineraryId
        data["booking_session_id"] = bookingSessionId
        addEvent("EnterBookingView", data)
    }

    // When exiting booking screen view
    fun trackExitBooking(activity: Activity, itineraryId: String, bookingSessionId: String) {
        val data = HashMap<String, Any>()
        data["itinerary_id"] = itineraryId
        data["booking_session_id"] = bookingSessionId
        // The exit event is queued before the flush, so it goes out in the same batch as the
        // events that came before it.
        addEvent("ExitBookingForm", data)
        flushEvents(activity)
    }

    // When interacting with booking screen fields
    fun trackBookingField(eventAction: String, eventCategory: String, field: String, fieldType: String, isValid: Boolean, itineraryId: String, bookingSessionId: String) {
        // This and trackBookingFieldValidity both record the action "Booking". eventAction and
        // eventCategory travel only as properties inside the map.
        val data = HashMap<String, Any>()
        data["eventAction"] = eventAction
        data["eventCategory"] = eventCategory
        data["field"] = field
        data["fieldType"] = fieldType
        data["isValid"] = isValid
        data["itinerary_id"] = itineraryId
        data["booking_session_id"] = bookingSessionId
        addEvent("Booking", data)
    }

    /**
     * Differs from trackBookingField by adding hasValue and by leaving isValid out when
     * isNotApplicable is true.
     */
    fun trackBookingFieldValidity(eventAction: String, eventCategory: String, field: String, fieldType: String, hasValue: Boolean, isValid: Boolean, isNotApplicable: Boolean, itineraryId: String, bookingSessionId: String) {
        val data = HashMap<String, Any>()
        data["eventAction"] = eventAction
        data["eventCategory"] = eventCategory
        data["field"] = field
        data["fieldType"] = fieldType
        data["hasValue"] = hasValue
        data["itinerary_id"] = itineraryId
        data["booking_session_id"] = bookingSessionId
        // With isNotApplicable = true and isValid = false, the map has no "isValid" key at all, so
        // a not-applicable field reads differently from an invalid one.
        if (!isNotApplicable) { data["isValid"] = isValid }
        addEvent("Booking", data)
    }

    // When submitting the form, send which payment type and trip_id
    fun trackFormSubmission(tripId: String, paymentType: String, itineraryId: String, bookingSessionId: String) {
        val data = HashMap<String, Any>()
        data["trip_id"] = tripId
        data["payment_type"] = paymentType
        data["itinerary_id"] = itineraryId
        data["booking_session_id"] = bookingSessionId
        addEvent("FormSubmission", data)
    }

    // When receiving booking status responses
    fun trackBookingStatus(status: BookingStatusResponseModel?, itineraryId: String, bookingSessionId: String) {
        // A null response or a response without a result records nothing.
        if (status?.result == null) { return }
        // result was checked as non-null just above; the local copy lets statusCode be read
        // without further null handling.
        val statusResult = status.result!!
        val data = HashMap<String, Any>()
        data["orderId"] = status.orderId
        data["statusCode"] = statusResult.statusCode
        data["itinerary_id"] = itineraryId
        data["booking_session_id"] = bookingSessionId
        addEvent("BookingStatus", data)
    }

    /**
     * Sends every queued event in one request and leaves an empty list for new events.
     */
    fun flushEvents(activity: Activity) {
        val batch = synchronized(this) {
            // The return is inside an inline lambda, so it leaves flushEvents itself: an empty
            // queue starts no thread and sends no request.
            if (pendingEvents.isEmpty()) { return }
            // also hands the current list to batch while the field is pointed at a fresh
            // ArrayList, all within the lock.
            pendingEvents.also { pendingEvents = ArrayList() }
        }
        BuildInfo.isBetaBuild()

        // Run on a background thread
        doAsync {

            val eventsJson = GsonBuilder().disableHtmlEscaping().create().toJson(batch)
            // If the application or its clientAPIManager is null, the chain yields null, no
            // request is made and the batch is dropped.
            val response = BuildInfo.getDalratroApplication(activity)?.clientAPIManager?.getTixEvents(eventsJson)

            // An error in the response is logged only in beta builds; otherwise it is ignored.
            if (BuildInfo.isBetaBuild() && response != null && response.error != null) {
                Log.e(TAG, response.error!!.message)
            }

            // The list was replaced before the request whether or not it returns an error, so a
            // failed batch is not kept for another attempt.
        }
    }
}
