/*
 * Feeds a RecyclerView with trip cards and treats the last list position as a notice card rather
 * than a trip. Binding a trip card fills in the date and cities, and shows a departure-time label
 * only for trips leaving today. It also looks up the vehicle icon off the main thread through
 * BookingViewModel and picks a background drawable so that consecutive today-departing trips form
 * one grouped block. Clicks on either card type are forwarded to the hosting MyTripsActivity
 * through companion helpers.
 */
package app.mytrips.list

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import app.util2.ContextUtils
import app.util2.DateUtils

import booking.BookingViewModel

import com.google.gson.Gson
import com.dalratro.dalratro.R
import com.dalratro.dalratro.model.live.LinkResponseModel
import com.dalratro.dalratro.mytrips.ui.MyTripsActivity

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import trips.Trip

class MyTripsAdapter(
    private val activity: MyTripsActivity,
    private val tripsList: ArrayList<Trip>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder; they must stay
     * distinct or the wrong holder would be built.
     */
    private val tripType = 0
    private val noticeType = 1

    /**
     * The formatter is fixed to UTC because the offset is already added to the timestamp, so it
     * prints the trip's local wall time; a device-zone formatter would shift it a second time.
     */
    private val departureDateFormat = SimpleDateFormat(
        activity.getString(R.string.mytrips_date_format),
        ContextUtils.getLocale(activity)
    ).apply { timeZone = TimeZone.getTimeZone("UTC") }

    private val timeFormat = SimpleDateFormat(
        activity.getString(R.string.quaridex_time_format),
        ContextUtils.getLocale(activity)
    ).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * Scoped to the activity, so this adapter shares the BookingViewModel instance that
     * ViewModelProvider(activity) returns elsewhere in that activity.
     */
    private val bookingViewModel = ViewModelProvider(activity)
        .get(BookingViewModel::class.java)

    // The departure time is shifted by the trip's UTC offset (in hours) and shown in UTC.
    private fun formatDepartureDate(trip: Trip): String =
        departureDateFormat.format(
            Date((trip.departureTime + trip.utcOffset * 3600).toLong() * 1000)
        )

    /**
     * Uses the same shift as formatDepartureDate: departureTime 1000000 s with utcOffset 2 gives
     * 1007200 s, or 1007200000 ms, so the time matches the card's date.
     */
    private fun formatTime(trip: Trip): String =
        timeFormat.format(Date((trip.departureTime + trip.utcOffset * 3600).toLong() * 1000))

    /**
     * Matches only the final index; for an empty list the index is -1, so no position matches.
     */
    private fun isLastPosition(position: Int): Boolean = position == tripsList.size - 1

    private fun isDepartingToday(trip: Trip): Boolean {
        // Seconds, to compare directly with departureTime, which the formatters treat as seconds
        // by multiplying by 1000.
        val currentSeconds = System.currentTimeMillis() / 1000
        // A trip whose departure has already passed is never shown as departing today, even if it
        // left earlier the same day.
        if (trip.departureTime < currentSeconds) return false
        // Passes the departure through DateUtils with the trip's offset to get a Calendar; the !!
        // below throws if that parse yields null.
        val tripCal = DateUtils.parseDate(
            DateUtils.formatDateWithOffset(trip.departureTime.toLong(), trip.utcOffset)
        )
        val today = Calendar.getInstance()

        return DateUtils.daysBetween(today, tripCal!!) == 0L
    }

    /**
     * Views are looked up once per holder, so rebinding a recycled row does not repeat
     * findViewById.
     */
    class TripViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val container: ConstraintLayout = itemView.findViewById(R.id.container)
        val vehicleTypeIcon: ImageView = itemView.findViewById(R.id.vehicleTypeIcon)
        val departureCity: TextView = itemView.findViewById(R.id.departureCity)
        val arrivalCity: TextView = itemView.findViewById(R.id.arrivalCity)
        val travelDate: TextView = itemView.findViewById(R.id.travelDate)
        val travelTime: TextView = itemView.findViewById(R.id.travelTime)
        val cellSpacerBottom: View = itemView.findViewById(R.id.cell_spacer_bottom)
    }

    class NoticeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val container: ConstraintLayout = itemView.findViewById(R.id.notice_container)
    }

    // Chooses the card shape so that trips departing today form their own group.
    private fun setCardBackground(
        layout: ConstraintLayout,
        view: View,
        trip: Trip,
        position: Int
    ) {
        // itemCount includes the trailing notice, so bottomPos is the notice's index and bottomPos
        // - 1 is the last trip card.
        val bottomPos = itemCount - 1
        val aboveDepartToday = if (position > 0) isDepartingToday(tripsList[position - 1]) else false
        val currentDepartToday = isDepartingToday(trip)
        // The spacer is hidden first because recycled holders keep the visibility from their
        // previous bind; only cards that close a today group show it.
        view.visibility = View.GONE

        when {
            currentDepartToday -> {
                when {
                    // One trip plus the notice gives size 2 and bottomPos 1, so the trip stands
                    // alone as a single card.
                    bottomPos == 1 -> {
                        layout.setBackgroundResource(R.drawable.w_shape_mytrips_top_single)
                        view.visibility = View.VISIBLE
                    }

                    // A today trip at the top whose successor is not today forms a one-card group.
                    position == 0 && !isDepartingToday(tripsList[position + 1]) -> {
                        layout.setBackgroundResource(R.drawable.w_shape_mytrips_top_single)
                        view.visibility = View.VISIBLE
                    }

                    position == 0 -> layout.setBackgroundResource(R.drawable.w_shape_mytrips_top)
                    // Middle of the today group while the next trip also departs today; the else
                    // branch closes the group with the bottom shape and the spacer.
                    position > 0 && position < bottomPos && isDepartingToday(tripsList[position + 1]) -> layout.setBackgroundResource(R.drawable.w_shape_mytrips_center)
                    else -> {
                        layout.setBackgroundResource(R.drawable.w_shape_mytrips_bottom)
                        view.visibility = View.VISIBLE
                    }
                }
            }

            // For non-today trips with size 5 (bottomPos 4): position 3 after a today trip gets
            // top_single, otherwise bottom; position 1 after a today trip gets top, starting a new
            // block.
            position == 0 && bottomPos == 1 -> layout.setBackgroundResource(R.drawable.w_shape_mytrips_top_single)
            position == bottomPos - 1 && aboveDepartToday -> layout.setBackgroundResource(R.drawable.w_shape_mytrips_top_single)
            aboveDepartToday -> layout.setBackgroundResource(R.drawable.w_shape_mytrips_top)
            position == 0 -> layout.setBackgroundResource(R.drawable.w_shape_mytrips_top)
            position == bottomPos - 1 -> layout.setBackgroundResource(R.drawable.w_shape_mytrips_bottom)
            else -> layout.setBackgroundResource(R.drawable.w_shape_mytrips_center)
        }
    }

    /**
     * Hides the label for other trips, so a recycled row does not keep an earlier trip's text.
     */
    private fun bindDepartToday(textView: TextView, trip: Trip) {
        if (isDepartingToday(trip)) {
            textView.visibility = View.VISIBLE
            textView.text = String.format(
                activity.getString(R.string.mytrips_depart_today),
                formatTime(trip)
            )
        } else {
            textView.visibility = View.GONE
        }
    }

    private fun loadVehicleIcon(imageView: ImageView, trip: Trip) {
        // The record lookup runs on a background thread, and the icon is set on the UI thread once
        // the result arrives.
        doAsync(this) {
            val tripRecord = bookingViewModel.getTripRecord(
                trip.tripId.toLong(),
                trip.confirmationNumber
            )
            uiThread {
                // With no stored record the ImageView keeps whatever image it already had.
                if (tripRecord == null) return@uiThread
                // Any missing level in the parsed response ends the chain with null, which falls
                // to the else branch; only the first listed vehicle type is used.
                val vehicleType = Gson()
                    .fromJson(
                        tripRecord.linkResponseJson,
                        LinkResponseModel::class.java
                    )
                    ?.result
                    ?.op
                    ?.data
                    ?.vehicle_types
                    ?.firstOrNull()

                when (vehicleType) {
                    "flight" -> imageView.setImageResource(R.drawable.ic_mytrips_flight)
                    "bus" -> imageView.setImageResource(R.drawable.ic_mytrips_bus)
                    "train" -> imageView.setImageResource(R.drawable.ic_mytrips_train)
                    else -> {
                        // Unknown or null types fall back to the bus icon and are logged.
                        imageView.setImageResource(R.drawable.ic_mytrips_bus)
                        Log.e("mytrips", "Unsupported vehicle type: $vehicleType")
                    }
                }
            }
        }
    }

    companion object {
        private fun onTripClicked(
            adapter: MyTripsAdapter,
            trip: Trip,
            view: View
        ) {
            // Opening the trip is handled entirely by the activity.
            adapter.activity.openTrip(trip)
        }

        private fun onNoticeClicked(adapter: MyTripsAdapter, view: View) {
            adapter.activity.showContactCarrier()
        }
    }

    /**
     * Reassigned on every bind, replacing any listener left from an earlier bind.
     */
    private fun bindNoticeClick(holder: NoticeViewHolder) {
        holder.container.setOnClickListener { view ->
            onNoticeClicked(
                this@MyTripsAdapter,
                view
            )
        }
    }

    /**
     * Captures this bind's trip; rebinding a recycled holder replaces the listener, so a stale
     * trip is not opened.
     */
    private fun bindTripClick(holder: TripViewHolder, trip: Trip) {
        holder.container.setOnClickListener { view ->
            onTripClicked(
                this@MyTripsAdapter,
                trip,
                view
            )
        }
    }

    override fun getItemCount(): Int = tripsList.size

    // The last entry of the list is shown as the notice card.
    override fun getItemViewType(position: Int): Int =
        if (isLastPosition(position)) noticeType else tripType

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Trip holders get a full bind, while the notice holder only needs its click listener.
        when (holder) {
            is TripViewHolder -> {
                val trip = tripsList[position]
                with(holder) {
                    travelDate.text = formatDepartureDate(trip)
                    departureCity.text = trip.departureCity
                    arrivalCity.text = trip.arrivalCity

                    bindDepartToday(holder.travelTime, trip)
                    loadVehicleIcon(vehicleTypeIcon, trip)
                    setCardBackground(container, cellSpacerBottom, trip, position)
                    bindTripClick(this, trip)
                }
            }

            is NoticeViewHolder -> {
                bindNoticeClick(holder)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        // viewType comes from getItemViewType, so any value other than the two ids throws.
        return when (viewType) {
            tripType -> TripViewHolder(
                inflater.inflate(R.layout.mytrips_item, parent, false)
            )

            noticeType -> NoticeViewHolder(
                inflater.inflate(R.layout.mytrips_notice, parent, false)
            )

            else -> throw RuntimeException("There is no type that matches the type $viewType")
        }
    }
}
