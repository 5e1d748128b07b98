// Hand-written stand-in for the Kotlin Android Extensions synthetic properties of layout
// view_calendar (the plugin does not run in this build): one property per id, each a findViewById.
package kotlinx.android.synthetic.main.view_calendar.view

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dalratro.dalratro.R
import com.squareup.timessquare.CalendarPickerView

/**
 * These are extensions on View, not Activity, so the search covers only the receiver and its
 * descendants. Call them on the inflated calendar root; an id outside that subtree throws
 * NullPointerException on read.
 */
val View.places_overlay: LinearLayout get() = findViewById(R.id.places_overlay)
val View.calendar_content: LinearLayout get() = findViewById(R.id.calendar_content)
val View.calendar_cancel: ImageView get() = findViewById(R.id.calendar_cancel)
val View.places_calendar_deal_title: TextView get() = findViewById(R.id.places_calendar_deal_title)
/**
 * Each of the seven day_of_week ids has its own property and there is no indexed lookup, so code
 * that fills them in turn must name all seven.
 */
val View.day_of_week_1: TextView get() = findViewById(R.id.day_of_week_1)
val View.day_of_week_2: TextView get() = findViewById(R.id.day_of_week_2)
val View.day_of_week_3: TextView get() = findViewById(R.id.day_of_week_3)
val View.day_of_week_4: TextView get() = findViewById(R.id.day_of_week_4)
val View.day_of_week_5: TextView get() = findViewById(R.id.day_of_week_5)
val View.day_of_week_6: TextView get() = findViewById(R.id.day_of_week_6)
val View.day_of_week_7: TextView get() = findViewById(R.id.day_of_week_7)
val View.calendar_picker: CalendarPickerView get() = findViewById(R.id.calendar_picker)
val View.places_footer_calendar_text: TextView get() = findViewById(R.id.places_footer_calendar_text)
val View.calendar_confirm: TextView get() = findViewById(R.id.calendar_confirm)
