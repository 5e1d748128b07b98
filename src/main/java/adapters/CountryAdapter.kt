package adapters

import android.content.Context
import android.widget.ArrayAdapter

/** Country names for a spinner; a null list (no locality data yet) gives an empty spinner. */
class CountryAdapter(context: Context, countries: ArrayList<String>?) :
    ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, countries ?: ArrayList())
