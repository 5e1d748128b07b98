package places

import android.graphics.Typeface
import android.view.ContextThemeWrapper
import android.widget.TextView
import com.squareup.timessquare.CalendarCellView
import com.squareup.timessquare.DayViewAdapter

/**
 * The day cells of the search calendar: times-square's own day text, in the app's font.
 */
class CustomDayView : DayViewAdapter {

    override fun makeCellView(parent: CalendarCellView) {
        val textView = TextView(ContextThemeWrapper(parent.context, com.squareup.timessquare.R.style.CalendarCell_CalendarDate))
        textView.typeface = Typeface.createFromAsset(parent.context.assets, FONT_PATH)
        // The text takes its colour from the cell's states (selected, today, in range ...).
        textView.isDuplicateParentStateEnabled = true
        parent.addView(textView)
        parent.dayOfMonthTextView = textView
    }

    private companion object {
        const val FONT_PATH = "fonts/Proxima-Nova-Regular.otf"
    }
}
