package app.trips

import android.view.View
import android.widget.AdapterView

import com.dalratro.dalratro.model.booking.FieldModel

import app.cache.LocalityManager

import org.greenrobot.eventbus.EventBus

import events.UpdateEvent

/**
 * Listener for country select: updates the model and posts an update event.
 */
class CountrySelectListener(private val model: FieldModel) : AdapterView.OnItemSelectedListener {
    /**
     * A null adapter view is ignored. The shown country name is mapped back to its id, and
     * model.value takes whatever id LocalityManager returns.
     */
    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        val option = adapterView?.getItemAtPosition(pos)?.toString() ?: return
        val countryId = LocalityManager.getCountryId(option)
        model.value = countryId

        // Post update event
        EventBus.getDefault().post(UpdateEvent("update_action"))
    }

    override fun onNothingSelected(adapterView: AdapterView<*>?) {
        // Nothing
    }
}
