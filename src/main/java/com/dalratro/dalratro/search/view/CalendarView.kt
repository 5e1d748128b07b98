/*
 * CalendarView is an overlay around a CalendarPickerView that lets the user pick one departure
 * date, or a departure and return range with two taps, and writes each pick into a CalendarHost.
 * attach must run before showOverlay or any selection, because it sets the host, the activity and
 * the lateinit dateFormat. showOverlay resets the state, clamps the departure date, loads
 * great-deal flags, re-inits the picker and grows the overlay out of an anchor view. The picker
 * listener, confirm and cancel then update the host, the footer text and analytics. hideOverlay
 * shrinks the overlay back to the anchor using lastScale.
 */
package com.dalratro.dalratro.search.view

import app.analytics.AnalyticsManager
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import app.cache.PricingCache
import com.google.gson.Gson
import com.squareup.timessquare.CalendarPickerView
import com.dalratro.dalratro.R
import kotlinx.android.synthetic.main.view_calendar.view.*
import app.mapoverlay.CalendarHost
import places.CustomDayView
import places.HighlightDecorator
import app.util2.AppLogger
import app.util2.ContextUtils
import app.util2.DateUtils
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

/**
 * Displays a calendar that a user can select a day from.
 */
class CalendarView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Class for setting highlights on the calendar itself
     */
    private val highlightDecorator: HighlightDecorator = HighlightDecorator()

    /**
     * Tag for the AppLogger calls in showOverlay.
     */
    private val className: String = CalendarView::class.java.simpleName

    /**
     * Receives every pick; while it is null, showOverlay returns early and each host call is
     * skipped by its safe call.
     */
    private var host: CalendarHost? = null

    /**
     * Asset paths loaded in onFinishInflate, regular for day numbers and bold for titles.
     */
    private val fontPath = "fonts/Proxima-Nova-Regular.otf"
    private val boldFontPath = "fonts/Proxima-Nova-Bold.otf"

    private lateinit var typeface: Typeface
    private lateinit var boldTypeface: Typeface

    /**
     * False picks only a departure date; true makes taps alternate between departure and return,
     * driven by tripIndex.
     */
    private var rangeMode: Boolean = false //single or range

    /**
     * Set only by attach; it supplies the format string and the locale for dateFormat.
     */
    private lateinit var activity: Activity

    private lateinit var dateFormat: SimpleDateFormat

    /**
     * Keyed by the string DateUtils.formatDate makes; true marks a great deal, and a missing key
     * counts as false. It is null until showOverlay finds a route key, and keeps its old value
     * when a later show has none.
     */
    private var greatDeals: HashMap<String, Boolean>? = null

    /*
     * tripIndex can be 0 = depart trip, or 1 = return trip
     */
    private var tripIndex: Int = 0

    /**
     * The view to animate from and back to (e.g. the calendar button)
     */
    private var anchorView: View? = null

    /**
     * Once shown, keep the last size of the calendar to animate out the same
     */
    private var lastScale: Float = 0f

    /**
     * The picker is given a today-to-one-year range here so it is usable before showOverlay
     * re-inits it with the same span.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        typeface = Typeface.createFromAsset(context.assets, fontPath)
        calendar_picker.setDateTypeface(typeface)

        boldTypeface = Typeface.createFromAsset(context.assets, boldFontPath)
        calendar_picker.setTitleTypeface(boldTypeface)

        calendar_cancel.setOnClickListener { onCloseClicked(it) }
        calendar_confirm.setOnClickListener { onConfirmClicked(it) }

        val today = Calendar.getInstance().time
        val nextYear = Calendar.getInstance().apply { add(Calendar.YEAR, 1) }.time // Make it one year after today
        calendar_picker.init(today, nextYear)

        calendar_picker.setOnDateSelectedListener(object: CalendarPickerView.OnDateSelectedListener {

            // In range mode tripIndex alternates: tap the 10th with index 0 and depart and return
            // both become the 10th, index 1; tap the 5th next and, being earlier, it becomes
            // depart while return gets a copy of the 10th, index back to 0.
            override fun onDateSelected(date: Date) {

                val calendar = Calendar.getInstance().apply { time = date }

                val dateStr = DateUtils.formatDate(calendar)

                // Flashes the deal title when the tapped day is flagged as a great deal.
                if (greatDeals?.get(dateStr) == true) {
                    fadeInTitle()
                }

                if(rangeMode){

                    val calendar = Calendar.getInstance()
                    calendar.time = calendar_picker.selectedDate

                    if(tripIndex == 0){
                        host?.setDepartDate(calendar)
                        host?.setReturnDate(calendar)
                        tripIndex = 1
                    } else {
                        // With no departure date, the handler returns here before the text refresh
                        // and tracking, and tripIndex stays 1.
                        val startCalendar = host?.getDepartDate() ?: return

                        if(calendar.timeInMillis < startCalendar.timeInMillis)
                        {
                            // clone gives the return date its own instance rather than the object
                            // getDepartDate returned.
                            host?.setReturnDate(startCalendar.clone() as Calendar)
                            host?.setDepartDate(calendar)

                        } else {
                            host?.setReturnDate(calendar)
                        }
                        tripIndex = 0
                    }

                    // Re-init clears the picker's selection and leaves only the return date
                    // selected, which updateDateText and updateSelection then read as
                    // selectedDate.
                    calendar_picker.init(today, nextYear)
                        .withSelectedDate(host?.getReturnDate()?.time)
                }

                // Refresh the selected date text
                updateSelection(false)

                // Runs after tripIndex flips, so the first tap of a range is reported as "return".
                trackDateClick("select_date", dateStr)
            }

            override fun onDateUnselected(date: Date) {
                updateSelection(false)
            }
        })

    }

    /**
     * Must precede showOverlay and any date tap; without it dateFormat is uninitialized when
     * updateDateText runs.
     */
    fun attach(activity: Activity, parent: CalendarHost){
        this.host = parent
        this.activity = activity
        initDateFormat()
        setWeekdayLabels()
    }

    /**
     * Swaps only the host; activity, dateFormat and the labels from attach stay as they were.
     */
    fun setParent(parent: CalendarHost?) {
        host = parent
    }

    fun getHost(): CalendarHost? {
        return host
    }

    private fun onCloseClicked(v: View) {
        trackCancelSelection()
        hideOverlay()
    }

    /**
     * Commits the picker's date to the host before tracking. The tracked date is departure in
     * single mode and return in range mode.
     */
    private fun onConfirmClicked(v: View) {
        updateSelection(true)

        val calendar = Calendar.getInstance()
        if(!rangeMode){
            calendar.time = host?.getDepartDate()?.time
        } else {
            calendar.time = host?.getReturnDate()?.time
        }

        val dateStr = DateUtils.formatDate(calendar)

        trackDateClick("choose_date", dateStr)

        hideOverlay()
    }

    /**
     * Gson turns the map into a JSON string for the structured event; a date with no flag is sent
     * as not a great deal.
     */
    private fun trackDateClick(eventName: String, dateStr: String) {
        val dateProperties = hashMapOf(
                "date_selected" to dateStr,
                "date_is_great_deal" to ( greatDeals?.get(dateStr)?:false ),
                "trip_type" to getTripType()
        )

        val date_json = Gson().toJson(dateProperties)
        AnalyticsManager.trackStructuredEvent("calendar", "click", eventName, date_json)
    }

    private fun trackCancelSelection() {
        val cancelJSON: HashMap<String, String> = hashMapOf("trip_type" to getTripType())
        val json = Gson().toJson(cancelJSON)
        AnalyticsManager.trackStructuredEvent("calendar", "click", "cancel_date_selection", json)
    }

    /**
     * tripIndex only changes in range mode and showOverlay resets it to 0, so single mode always
     * reports "depart".
     */
    private fun getTripType(): String {
        return if(tripIndex == 0)
            "depart"
        else
            "return"
    }

    /**
     * With updateCalendar false, only the footer text is refreshed. With true, single mode moves
     * departure to the picker's date and pushes return forward when it falls behind: return on the
     * 12th, pick the 15th, and both become the 15th. Range mode keeps an existing return date or
     * falls back to the picker's date.
     */
    private fun updateSelection(updateCalendar: Boolean) {
        if(updateCalendar) {
            val calendar = Calendar.getInstance()
            calendar.time = calendar_picker.selectedDate

            if (!rangeMode) {
                host?.setDepartDate(calendar)

                // If the host lacks either date, the method returns before updateDateText, so the
                // footer is not refreshed.
                val startCal = host?.getDepartDate() ?: return
                val endCal = host?.getReturnDate() ?: return

                // If the start is now after the end, move the end to the new selection
                if (startCal.timeInMillis > endCal.timeInMillis)
                    host?.setReturnDate(calendar)
            } else {
                host?.setReturnDate(host?.getReturnDate() ?: calendar)
            }
        }

        updateDateText()
    }

    /**
     * Single mode shows the picker's date. Range mode shows "depart - return", with the picker's
     * date standing in for a missing return, and leaves the text unchanged while nothing is
     * selected.
     */
    private fun updateDateText() {
        if(!rangeMode) {
            places_footer_calendar_text.text = dateFormat.format(calendar_picker.selectedDate)
        } else {
            if(calendar_picker.selectedDate != null){

                val departDateString = dateFormat.format(host?.getDepartDate()?.time)
                val returnDateString = dateFormat.format(host?.getReturnDate()?.time ?: calendar_picker.selectedDate)
                places_footer_calendar_text.text = departDateString + " - " + returnDateString
            }
        }
    }

    /**
     * Each show restarts range picking at the departure tap. It bails out without a host or before
     * the overlay is laid out; height 0 is also the divisor for lastScale.
     */
    fun showOverlay(v: View, rangeMode: Boolean){

        this.rangeMode = rangeMode
        tripIndex = 0

        if (host == null) {
            AppLogger.d(className, "No parent class attached")
            return
        }

        val calendarOverlay = places_overlay
        if ( calendarOverlay == null || calendarOverlay.height == 0){
            AppLogger.d(className, "calendar_overlay not ready yet")
            return
        }

        highlightDecorator.setCalendarView(this)
        highlightDecorator.setRangeMode(rangeMode)

        // Set min date to today
        val today = Calendar.getInstance().time
        val maxDate = Calendar.getInstance()
        // Make it one year after today
        maxDate.add(Calendar.YEAR, 1)

        // If currently selected departure date is in the past or after the max date, set it to today
        if( (host?.getDepartDate()?.time?.compareTo(today) ?: 0 < 0) ||
                (host?.getDepartDate()?.time?.compareTo(maxDate.time) ?: 0 > 0))
        {
            // Reached when the departure date is before this moment or after one year from now. A
            // null departure date compares as 0 and never gets here.
            host?.setDepartDate( Calendar.getInstance() )
        }

        //Highlight all great deals
        host?.getRouteKey()?.let {
            // Flags come from PricingCache per route key and feed both the tap check and the
            // highlight decorator.
            val deals = PricingCache.getCheapestFlags(it)
            greatDeals = deals
            highlightDecorator.setGreatDeals(deals)
        }

        if(!rangeMode) {
            calendar_confirm.text = context.getString(R.string.dates_select_this_date)
        } else {
            calendar_confirm.text = context.getString(R.string.dates_select_these_dates)
        }

        // A fresh CustomDayView and decorator list are set on each show, before init builds the
        // month views.
        calendar_picker.setCustomDayView(CustomDayView())

        calendar_picker.setDecorators(listOf(highlightDecorator))

        //Set the calendar dates
        calendar_picker.init(today, maxDate.time)
            .withSelectedDate(host?.getDepartDate()?.time)

        updateSelection(false)
        host?.onCalendarOpened()

        AnalyticsManager.trackScreenView("Calendar Screen")

        anchorView = v

        // lastScale is the anchor height divided by the overlay height, times 3: a 60 px anchor
        // and a 900 px overlay give 0.2.
        var rectangle = Rect()
        anchorView?.getGlobalVisibleRect(rectangle)
        // scale the window relative to the anchor's height

        lastScale = rectangle.height().toFloat() / calendarOverlay.height * 3

        AppLogger.info(className, "rectangle.height: " + rectangle.height().toFloat() )
        AppLogger.info(className, "places_overlay.height: " + calendarOverlay.height.toFloat() )

        AppLogger.info(className, "lastScale: " + lastScale )

        //shrink and position the window over the anchor
        calendarOverlay.alpha = 0f
        calendarOverlay.scaleX = lastScale
        calendarOverlay.scaleY = lastScale
        // This equals the anchor's top minus half the overlay height; with a top of 400 and a
        // height of 900 that is -50.
        calendarOverlay.translationY = rectangle.bottom-calendarOverlay.height/2f-rectangle.height()
        //make the end elements visible
        calendarOverlay.visibility = View.VISIBLE

        // Animate opening windows
        calendar_content.alpha = 0f
        // setListener(null) clears the hide listener, which otherwise stays on this view's
        // animator and would set the overlay GONE when the open animation ends.
        calendarOverlay.animate().alpha(1f).scaleX(1f).scaleY(1f).translationY(0f).setDuration(300).setListener(null)
        // Content fades in over the last 200 ms of the 300 ms open.
        calendar_content.animate().setStartDelay(100).setDuration(200).alpha(1f)
    }

    /**
     * Pass false to skip onCalendarClosed. The anchor rect is measured again, so the overlay
     * shrinks to wherever the anchor is now, using the scale saved at show time.
     */
    fun hideOverlay(updateParent: Boolean = true){
        if(updateParent){
            host?.onCalendarClosed()
        }

        var rectangle = Rect()
        anchorView?.getGlobalVisibleRect(rectangle)
        places_overlay.animate().alpha(0f).scaleX(lastScale).scaleY(lastScale).translationY( rectangle.bottom-places_overlay.height/2f-rectangle.height() ).setDuration(300).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                places_overlay.visibility = View.GONE
            }
        })
    }

    /**
     * Chained with fadeOutTitle: 200 ms fade in, a 1000 ms hold, 200 ms fade out, then GONE.
     */
    private fun fadeInTitle() {
        places_calendar_deal_title ?.let {
            it.visibility = View.VISIBLE
            it.alpha = 0f

            it.animate()
                .alpha(1f)
                .setDuration(200)
                .setStartDelay(0)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        fadeOutTitle()
                    }
                })
        }
    }

    /**
     * Opacity is set back to full first, so the fade-out starts from a visible title even if the
     * fade-in was interrupted.
     */
    private fun fadeOutTitle() {
        places_calendar_deal_title ?.let {
            it.visibility = View.VISIBLE
            it.alpha = 1f

            it.animate()
                .alpha(0f)
                .setDuration(200)
                .setStartDelay(1000)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        places_calendar_deal_title.visibility = View.GONE
                    }
                })
        }
    }

    /**
     * Format comes from resources and the locale from ContextUtils; the default zone matches the
     * Calendar instances the dates come from.
     */
    private fun initDateFormat() {
        val dateFormatStr = activity.getString(R.string.mytrips_date_format)
        dateFormat = SimpleDateFormat(dateFormatStr, ContextUtils.getLocale(activity))
        // Dates are formatted in the default zone, like the Calendar instances here.
        dateFormat.timeZone = TimeZone.getDefault()
    }

    /**
     * DateFormatSymbols.weekdays is indexed by the Calendar day constants, so Calendar.MONDAY
     * selects Monday directly. The column order follows the default locale's first day of the
     * week, Monday or otherwise Sunday.
     */
    private fun setWeekdayLabels(){

        val dfs = DateFormatSymbols(Locale.getDefault())
        val weekDays: Array<out String> = dfs.weekdays
        val calendar = Calendar.getInstance()

        // First letter of the weekday name
        fun initial(position: Int): String {
            // Keeps just the first letter, capitalized; "monday" becomes "M".
            return weekDays[position].substring(0,1).capitalize()
        }

        if(calendar.firstDayOfWeek == Calendar.MONDAY){
            day_of_week_1.text = initial( Calendar.MONDAY )
            day_of_week_2.text = initial( Calendar.TUESDAY )
            day_of_week_3.text = initial( Calendar.WEDNESDAY )
            day_of_week_4.text = initial( Calendar.THURSDAY )
            day_of_week_5.text = initial( Calendar.FRIDAY )
            day_of_week_6.text = initial( Calendar.SATURDAY )
            day_of_week_7.text = initial( Calendar.SUNDAY )
        } else {
            day_of_week_1.text = initial( Calendar.SUNDAY )
            day_of_week_2.text = initial( Calendar.MONDAY )
            day_of_week_3.text = initial( Calendar.TUESDAY )
            day_of_week_4.text = initial( Calendar.WEDNESDAY )
            day_of_week_5.text = initial( Calendar.THURSDAY )
            day_of_week_6.text = initial( Calendar.FRIDAY )
            day_of_week_7.text = initial( Calendar.SATURDAY )
        }
    }
}

/** The host takes the calendar's picks through its FromCalendar setters. */
private fun CalendarHost.setDepartDate(calendar: Calendar) = setDepartDateFromCalendar(calendar)

private fun CalendarHost.setReturnDate(calendar: Calendar) = setReturnDateFromCalendar(calendar)
