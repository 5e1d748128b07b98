/*
 * Binds a paged list of trip orders to RecyclerView rows. All positions but the last become trip
 * cards; the last becomes a loading footer when hasFooter is true and a notice row otherwise. Each
 * trip card shows its cities, a depart-today label and a date line (struck through when
 * cancelled). It also shows a vehicle icon and a card shape chosen from the neighbouring rows, so
 * that trips departing today form one visually grouped card. Departure timestamps are UTC seconds
 * shifted by the station's hour offset and then formatted in UTC, so they display as local
 * wall-clock time at the departure station. Taps are forwarded to the owning MyTripsActivity.
 */
package app.mytrips.list

import android.text.SpannableString
import android.text.TextUtils
import android.text.style.StrikethroughSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.epoxy.models.ViewIds
import app.util2.ContextUtils
import app.util2.DateUtils
import com.airbnb.lottie.LottieAnimationView
import com.dalratro.dalratro.R
import com.dalratro.dalratro.model.tix.trips.OrderModel
import com.dalratro.dalratro.model.tix.trips.TripsModel
import com.dalratro.dalratro.mytrips.ui.MyTripsActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * The final element of tripsList is never drawn as a trip, because getItemViewType gives that
 * position to the footer or notice row, so trips occupy indices 0 to size - 2.
 */
class TripsAdapter (
    private val activity: MyTripsActivity,
    private val tripsList: ArrayList<OrderModel>,
    private val hasFooter: Boolean
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These three values are the only view types onCreateViewHolder accepts; any other value makes
     * it throw.
     */
    private val tripViewType: Int = 0
    private val loadingViewType: Int = 1
    private val noticeViewType: Int = 2

    /**
     * This format is pinned to UTC because callers add the station offset to the timestamp
     * themselves; formatting in the device zone would apply a second offset.
     */
    private val dateFormat: SimpleDateFormat =
        SimpleDateFormat(activity.getString(R.string.mytrips_header_date_format), ContextUtils.getLocale(activity)).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

    /**
     * No time zone is set here, so SimpleDateFormat formats cancellation dates in the device's
     * default zone, unlike the two UTC formats.
     */
    private val cancelDateFormat: SimpleDateFormat =
        SimpleDateFormat(activity.getString(R.string.mytrips_header_date_format), ContextUtils.getLocale(activity))

    private val timeFormat: SimpleDateFormat =
        SimpleDateFormat(activity.getString(R.string.quaridex_time_format), ContextUtils.getLocale(activity)).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

    // Cancellation uses `cancelDateTimeUTC` in seconds; 0 when there is no cancellation.
    private fun buildCancelledLabel(model: OrderModel): CharSequence {
        // A missing cancellation gives 0, which formats as the epoch date.
        val ts: Long = model.cancellation?.cancelDateTimeUTC ?: 0
        // The timestamp is in seconds and Date expects milliseconds.
        val date = Date(
           ts * 1000,
        )
        val formatted = cancelDateFormat
            .format(date)

        val part1 = SpannableString(formatted).apply {
            // The strikethrough spans only the date text; the cancelled suffix added below stays
            // plain.
            setSpan(StrikethroughSpan(), 0, formatted.length, 0)
        }

        val part2 = " • " + activity.getString(R.string.mytrips_cancellation_cancelled)
        // TextUtils.concat keeps the spans of its parts, so the strikethrough survives the join.
        return TextUtils.concat(part1, SpannableString(part2))
    }

    private fun formatDepartDate(
        model: TripsModel
    ) : String {
        // Shift the departure timestamp by the depart time zone offset
        val departDateTime =
                model.departDateTimeUTC + model.departTimezoneOffsetDouble * 3600
        // Example: departDateTimeUTC 1_000_000 with offset -5.0 gives 1_000_000 - 18_000 = 982_000
        // s. A fractional offset such as 5.5 adds 19_800 s, and toLong truncates any fraction left
        // in the sum.
        val date = Date(departDateTime.toLong() * 1000)
        return dateFormat.format(date)
    }

    private fun getDepartDate(
        model: TripsModel
    ) : Date {
        // Shift the departure timestamp by the depart time zone offset
        val departDateTime =
            model.departDateTimeUTC + model.departTimezoneOffsetDouble * 3600
        // This is the same shifted instant as formatDepartDate, returned as a Date so other
        // formatters can reuse it.
        return Date(departDateTime.toLong() * 1000)
    }

    private fun formatDepartTime(
        model: TripsModel
    ) : String {
        // Reusing the shifted Date with the UTC timeFormat yields the departure station's local
        // time.
        val departDate = getDepartDate(model)
        return timeFormat.format(departDate)
    }

    // Whole hours of the time zone's offset at a fixed instant, with its DST savings always added.
    private fun getDepartTimezoneHours(
        timezone: String
    ) : Double {
        val tz = TimeZone.getTimeZone(timezone)

        val mSecsSinceEpoch: Long = 15
        return ((tz.getOffset(mSecsSinceEpoch) + tz.dstSavings) / (1000 * 3600)).toDouble()
    }

    private fun isLastPosition(position: Int): Boolean {
        // The last index is the footer or notice slot, not a trip.
        return position == tripsList.size - 1
    }

    private fun isDepartingToday(model: TripsModel?): Boolean {

        if (model == null) {
            return false
        }

        // This is converted to seconds to match the UTC second fields on TripsModel.
        val nowSecs = System.currentTimeMillis() / 1000

        // A trip that has already arrived never counts as departing today, even if it departed
        // today.
        if (model.arriveDateTimeUTC < nowSecs) {
            return false
        }

        // Departure time is in UTC but we need to add the depart timezone offset
        val departDate = DateUtils.parseDate(
            DateUtils.formatDateWithOffset(model.departDateTimeUTC,
            model.departTimezoneOffsetDouble))
        val todayDate = Calendar.getInstance()

        // A trip counts as today only when DateUtils reports zero days between now and the
        // offset-adjusted departure date.
        return DateUtils.daysBetween(todayDate, departDate!!) == 0L
    }

    private fun setCardBackground(
        container: ConstraintLayout,
        bottomSpacer: View,
        model: TripsModel,
        position: Int
    ) {
        // Because the last index is the footer or notice, a value of 1 here means exactly one trip
        // row.
        val lastItem: Int = itemCount - 1

        // The previous row's trip decides whether this row opens a new card after a
        // departing-today group.
        val prevGroupIsDepartingToday: Boolean = position > 0 && isDepartingToday(tripsList[position - 1].firstTrip)

        if (isDepartingToday(model)) {
            if (lastItem == 1) {
                // This is the only trip in the list
                container.setBackgroundResource(R.drawable.w_shape_mytrips_top_single)
                bottomSpacer.visibility = View.VISIBLE
            } else if (position == 0) {
                // departing today and the first one in list
                if (isDepartingToday(tripsList[position + 1].firstTrip)) {
                    container.setBackgroundResource(R.drawable.w_shape_mytrips_top)
                } else {
                    container.setBackgroundResource(R.drawable.w_shape_mytrips_top_single)
                    // The spacer is shown whenever a departing-today group ends, to separate it
                    // from the card below.
                    bottomSpacer.visibility = View.VISIBLE
                }
            } else if (position < lastItem && isDepartingToday(tripsList[position + 1].firstTrip)) {
                // Not the last one in list and the next one is also departing today
                container.setBackgroundResource(R.drawable.w_shape_mytrips_center)
            } else {
                // departing today and the last one of the group departing today
                container.setBackgroundResource(R.drawable.w_shape_mytrips_bottom)
                bottomSpacer.visibility = View.VISIBLE
            }
        } else {
            if (position == 0 && lastItem == 1) {
                // First and last from list
                container.setBackgroundResource(R.drawable.w_shape_mytrips_top_single)
            } else if (position == lastItem - 1 && prevGroupIsDepartingToday) {
                // The last trip but the last group of departures today.
                // This case is if we have <DEPART TODAY trips> <UPCOMING> <LAST UPCOMING RESULT>
                // we need to set LAST UPCOMING RESULT as a top_single to close the card.
                container.setBackgroundResource(R.drawable.w_shape_mytrips_top_single)
            } else if (prevGroupIsDepartingToday) {
                // This is the first upcoming trip right after the today group, so it opens a new
                // card with a top shape.
                container.setBackgroundResource(R.drawable.w_shape_mytrips_top)
            } else if (position == 0) {
                container.setBackgroundResource(R.drawable.w_shape_mytrips_top)
            } else if (position == lastItem - 1) {
                // This is the last trip row before the footer, so it closes the card.
                container.setBackgroundResource(R.drawable.w_shape_mytrips_bottom)
            } else {
                container.setBackgroundResource(R.drawable.w_shape_mytrips_center)
            }
        }
    }

    private fun setDepartTodayLabel(view: TextView, model: TripsModel) {
        if (isDepartingToday(model)) {
            // The localized template receives the station-local departure time, for example
            // "Departs today at 14:05".
            val viewStr = String.format(
                activity.getString(R.string.mytrips_depart_today),
                formatDepartTime(model)
            )
            view.visibility = View.VISIBLE
            view.text = viewStr
        } else {
            view.visibility = View.GONE
        }
    }

    private fun setVehicleIcon(view: ImageView, model: TripsModel, isCancelled: Boolean) {
        // Only the first listed vehicle type picks the icon; a null or empty list falls through to
        // the else branch.
        when (model.vehicleTypes?.firstOrNull()) {
            "bus" -> {
                if (isCancelled) {
                    view.setImageResource(R.drawable.ic_mytrips_bus_cancelled)
                } else {
                    view.setImageResource(R.drawable.ic_mytrips_bus)
                }
            }
            "flight" -> {
                if (isCancelled) {
                    view.setImageResource(R.drawable.ic_mytrips_flight_cancelled)
                } else {
                    view.setImageResource(R.drawable.ic_mytrips_flight)
                }
            }
            "train" -> {
                if (isCancelled) {
                    view.setImageResource(R.drawable.ic_mytrips_train_cancelled)
                } else {
                    view.setImageResource(R.drawable.ic_mytrips_train)
                }
            }
            "auto" -> {
                if (isCancelled) {
                    view.setImageResource(R.drawable.ic_mytrips_auto_cancelled)
                } else {
                    view.setImageResource(R.drawable.ic_mytrips_auto)
                }
            }
            "ferry" -> {
                if (isCancelled) {
                    view.setImageResource(R.drawable.ic_mytrips_ferry_cancelled)
                } else {
                    view.setImageResource(R.drawable.ic_mytrips_ferry)
                }
            }
            else -> {
                // Unknown types show the bus icon, keeping the cancelled variant, and are logged
                // as errors.
                if (isCancelled) {
                    view.setImageResource(R.drawable.ic_mytrips_bus_cancelled)
                } else {
                    view.setImageResource(R.drawable.ic_mytrips_bus)
                }
                Log.e("mytrips", "Unsupported or unknown vehicle type: ${model.vehicleTypes?.firstOrNull()}")
            }
        }
    }

    private fun bindNotice(noticeHolder: NoticeViewHolder) {
        // A tap on the notice row asks the activity to show carrier contact options.
        noticeHolder.noticeContainer.setOnClickListener {
            activity.showContactCarrier()
        }
    }

    private fun bindTrip(holder: TripViewHolder, model: OrderModel) {
        // The click listener captures this position's order, so each rebind replaces the listener.
        holder.container.setOnClickListener{
            activity.openOrder(model)
        }
    }

    override fun getItemCount(): Int {
        return tripsList.size
    }

    override fun getItemViewType(position: Int): Int {
        // Only the last position is special; hasFooter picks the loading row while more pages are
        // expected and the notice row otherwise.
        return if (isLastPosition(position) && !hasFooter) {
            noticeViewType
        } else if (isLastPosition(position) && hasFooter) {
            loadingViewType
        } else {
            tripViewType
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TripViewHolder) {
            val model = tripsList[position]
            // firstTrip supplies all displayed fields; the order itself supplies only the
            // cancellation data.
            val trip = model.firstTrip

            // When firstTrip is null, none of the row's views are updated, but the click listener
            // is still bound below.
            if (trip != null) {
                holder.departureCityView.text = trip.departStation.address?.city
                holder.arrivalCityView.text = trip.arriveStation.address?.city
                setDepartTodayLabel(holder.travelTimeView, trip)
                setCardBackground(holder.container, holder.bottomSpacer, trip, position)
                // Only the exact status string "CANCELLED" switches to the struck-through
                // cancellation date and the cancelled icon.
                val isCancelled = model.cancellation?.status == "CANCELLED"
                if (isCancelled) {
                    // Cancelled strikethrough label
                    holder.travelDateView.text = buildCancelledLabel(model)
                } else {
                    holder.travelDateView.text = formatDepartDate(trip)
                }
                setVehicleIcon(holder.vehicleTypeIcon, trip, isCancelled)
            }

            bindTrip(holder, model)
        } else if (holder is NoticeViewHolder) {
            bindNotice(holder)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == tripViewType) {
            // The view is inflated with attachToRoot false, because RecyclerView attaches item
            // views itself.
            view = inflater.inflate(R.layout.mytrips_item, parent, false)
            TripViewHolder(view)
        } else if (viewType == loadingViewType) {
            view = inflater.inflate(R.layout.listview_footer_loading, parent, false)
            FooterViewHolder(view)
        } else if (viewType == noticeViewType) {
            view = inflater.inflate(R.layout.mytrips_notice, parent, false)
            NoticeViewHolder(view)
        } else { // Unsupported / Not meant to reach this
            // This branch is reached only if getItemViewType returns a value outside the three
            // declared types.
            throw RuntimeException("There is no type that matches the type $viewType")
        }
    }

    /**
     * Looks up each row view once at creation, so binding does no findViewById calls.
     */
    class TripViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val container: ConstraintLayout = itemView.findViewById(ViewIds.container)
        val vehicleTypeIcon: ImageView = itemView.findViewById(ViewIds.vehicleTypeIcon)
        val departureCityView: TextView = itemView.findViewById(ViewIds.departureCity)
        val arrivalCityView: TextView = itemView.findViewById(ViewIds.arrivalCity)
        val travelDateView: TextView = itemView.findViewById(ViewIds.travelDate)
        val travelTimeView: TextView = itemView.findViewById(ViewIds.travelTime)
        val bottomSpacer: View = itemView.findViewById(ViewIds.cell_spacer_bottom)
    }

    /**
     * Holds the clickable notice container that bindNotice wires to the activity.
     */
    class NoticeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val noticeContainer: ConstraintLayout = itemView.findViewById(ViewIds.notice_container)
    }

    /**
     * This holder is created for loadingViewType and is never bound, since onBindViewHolder
     * ignores it.
     */
    class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // The loading animation is looked up but not kept
            itemView.findViewById<LottieAnimationView>(ViewIds.nextLoadingButton)
        }
    }
}
