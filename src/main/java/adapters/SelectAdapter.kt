/*
 * Feeds a private copy of OptionsModel items to a spinner: ArrayAdapter inflates the stock spinner
 * rows, and both overrides then relabel them with the item's name rather than its toString text.
 */
package adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.dalratro.dalratro.model.booking.OptionsModel

/**
 * The options of a select field for a spinner, shown by name; the spinner's selected item is
 * the OptionsModel itself, whose id is the field value. The list is copied, so clear/addAll
 * never change the form model.
 */
open class SelectAdapter(context: Context, options: ArrayList<OptionsModel>) :
    ArrayAdapter<OptionsModel>(context, android.R.layout.simple_spinner_item, ArrayList(options)) {

    init {
        // Without this call ArrayAdapter would reuse the closed-spinner row layout for the
        // drop-down list too.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        showName(super.getView(position, convertView, parent), position)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        showName(super.getDropDownView(position, convertView, parent), position)

    /**
     * A missing item gives an empty label, and a row that is not a TextView is returned unchanged.
     */
    private fun showName(view: View, position: Int): View {
        (view as? TextView)?.text = getItem(position)?.name ?: ""
        return view
    }
}
