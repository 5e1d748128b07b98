/*
 * The setters store the settings that decorate reads for every day cell the picker draws, so set
 * them before the calendar is shown or redrawn.
 */
package places

import app.util2.DateUtils
import com.dalratro.dalratro.search.view.CalendarView
import com.squareup.timessquare.CalendarCellDecorator
import com.squareup.timessquare.CalendarCellView
import java.util.Calendar
import java.util.Date

/**
 * Marks the days of the search calendar: great-deal days are highlighted, and in range mode the
 * days from the departure to the return date (read from the calendar's host) show as selected.
 */
class HighlightDecorator : CalendarCellDecorator {

    /**
     * Without a calendar view, range marking is skipped.
     */
    private var calendarView: CalendarView? = null
    private var rangeMode: Boolean = false
    /** "yyyy-MM-dd" to true for the cheapest days of the route. */
    private var greatDeals: HashMap<String, Boolean>? = null

    fun setCalendarView(calendarView: CalendarView) {
        this.calendarView = calendarView
    }

    fun setRangeMode(rangeMode: Boolean) {
        this.rangeMode = rangeMode
    }

    fun setGreatDeals(greatDeals: HashMap<String, Boolean>?) {
        this.greatDeals = greatDeals
    }

    override fun decorate(cellView: CalendarCellView, date: Date) {
        val day = DateUtils.formatDate(Calendar.getInstance().apply { time = date })

        // This only ever sets the highlight. A day missing from the map, or a null map, leaves the
        // cell as it was.
        if (greatDeals?.get(day) == true) {
            cellView.setHighlighted(true)
        }

        if (!rangeMode) {
            return
        }
        // A missing host, departure date or return date returns early, so a search without a
        // return date marks no range.
        val host = calendarView?.getHost() ?: return
        val depart = host.departDate?.let { DateUtils.formatDate(it) } ?: return
        val arrive = host.returnDate?.let { DateUtils.formatDate(it) } ?: return
        // "yyyy-MM-dd" strings sort like the dates they stand for.
        if (day >= depart && day <= arrive) {
            cellView.isSelected = true
        }
    }
}
