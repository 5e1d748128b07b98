/*
 * Handles selection on a select-field spinner: the chosen option's id goes into the field model,
 * an "update_action" UpdateEvent is posted, and BookingEventTracker gets the event along with
 * whether it is the first selection this listener has seen.
 */
package app.trips

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner

import com.dalratro.dalratro.model.booking.FieldModel
import com.dalratro.dalratro.model.booking.OptionsModel

import app.cache.BookingEventTracker

import org.greenrobot.eventbus.EventBus

import events.UpdateEvent

class OptionSelectListener(
        private val spinner: Spinner,
        private val model: FieldModel,
        private val itineraryId: String,
        private val bookingSessionId: String
) : AdapterView.OnItemSelectedListener {
    private var firstSelection = true

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        val option = spinner.getItemAtPosition(position) as OptionsModel
        // Resolves the field by its own id through getFieldModelById; the !! throws if that
        // returns null.
        val fm = model.getFieldModelById(model.id)!!
        fm.value = option.id
        // Signal clicked
        EventBus.getDefault().post(UpdateEvent("update_action"))
        BookingEventTracker.trackBookingFieldValidity("clickSelect", "Field", fm.id,
                fm.type!!, true, true, firstSelection, itineraryId, bookingSessionId)
        firstSelection = false
    }

    /**
     * A cleared selection is reported as not entered and not valid, and also ends the
     * first-selection state.
     */
    override fun onNothingSelected(parent: AdapterView<*>) {
        val fm = model.getFieldModelById(model.id)!!
        BookingEventTracker.trackBookingFieldValidity("clickSelect", "Field", fm.id,
                fm.type!!, false, false, firstSelection,
                itineraryId, bookingSessionId)
        firstSelection = false
    }
}
