package adapters

import android.content.Context
import com.dalratro.dalratro.model.booking.OptionsModel

/** The states (or provinces) of one country for a spinner, shown by name. */
class StateAdapter(context: Context, states: ArrayList<OptionsModel>) : SelectAdapter(context, states)
