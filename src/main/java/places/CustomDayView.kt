/*
 * Supplies the text view in which each times-square day cell draws its day number.
 */
package places

import android.view.ContextThemeWrapper
import android.widget.TextView
import com.squareup.timessquare.CalendarCellView
import com.squareup.timessquare.DayViewAdapter

/**
 * The day cells of the search calendar: times-square's own day text. The calendar gives it the
 * app's font (CalendarView sets the picker's date typeface).
 */
class CustomDayView : DayViewAdapter {

    override fun makeCellView(parent: CalendarCellView) {
        // The themed context applies the library's CalendarDate style to the new view.
        val textView = TextView(ContextThemeWrapper(parent.context, com.squareup.timessquare.R.style.CalendarCell_CalendarDate))
        // The text takes its colour from the cell's states (selected, today, in range ...).
        textView.isDuplicateParentStateEnabled = true
        parent.addView(textView)
        // The cell writes its day number into the view assigned here.
        parent.dayOfMonthTextView = textView
    }
}
