/*
 * Shows a warning with the number of live-link trips when there is more than one, and otherwise
 * hides the whole section. Child lookups are memoized in viewCache, like in QuoteSummary.
 */
package com.dalratro.dalratro.booking_native.ui.sections

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.dalratro.dalratro.R
import com.dalratro.dalratro.booking_native.ui.NativeBookingActivity
import com.dalratro.dalratro.model.live.LinkResponseModel

import java.util.LinkedHashMap

class ReservationWarning : LinearLayout {

    val viewCache: MutableMap<Int, View> = LinkedHashMap()


    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {

    }

    fun updateWarning(liveLinkTrips: ArrayList<LinkResponseModel>, activity: NativeBookingActivity) {
        // Example: three trips produce a message formatted with 3; one or zero trips hide the
        // section.
        if ( liveLinkTrips.size > 1 ){
            (findCachedView(R.id.reservation_warning_message) as TextView).text =
                String.format(context.getString(R.string.nativebooking_reservation_warning_message), liveLinkTrips.size)
        } else {
            visibility = View.GONE
        }
    }

    /**
     * Only non-null lookups are cached, so a missing id is searched again on every call.
     */
    fun findCachedView(id: Int): View? {
        if ( !viewCache.containsKey(id) ) {
            val view = findViewById<View>(id)
            if ( view != null ) {
                viewCache.put(id, view)
            }

            return view
        } else {
            return viewCache.get(id)
        }
    }
}
