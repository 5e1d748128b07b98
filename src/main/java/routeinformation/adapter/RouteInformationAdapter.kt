/*
 * Fills a RecyclerView table from a list of TripDetailsModel entries, with one list entry for each
 * position. onCreateViewHolder inflates item_route_information, and the holder keeps references to
 * its four text columns. onBindViewHolder then picks a layout by position. The first position gets
 * a bold column header, the last gets a bold notice with the time columns hidden, and every
 * position in between shows plain trip data. Because holders are recycled, each branch resets the
 * typeface and visibility it depends on.
 */
package routeinformation.adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.epoxy.models.ViewIds
import app.util2.DateUtils
import com.dalratro.dalratro.R
import com.dalratro.dalratro.model.psearch.TripDetailsModel
import com.dalratro.dalratro.routeinformation.ui.RouteInformationActivity

/**
 * Adapter for Route Information page
 *
 * @param activity screen that hosts the table and supplies its strings
 * @param tripDetailsList table rows; the first and last positions show the header and the notice instead
 */
class RouteInformationAdapter(
    val activity: RouteInformationActivity,
    private val tripDetailsList: List<TripDetailsModel>
) : RecyclerView.Adapter<RouteInformationAdapter.RouteInformationViewHolder>() {
    /**
     * Binds the header row, the closing notice row or a trip detail row
     *
     * @param holder
     * @param position
     */
    override fun onBindViewHolder(holder: RouteInformationViewHolder, position: Int) {
        // With 5 entries, position 0 is the header, 1 to 3 are trips and 4 is the notice, so the
        // list entries at 0 and 4 are never shown as data. A list with one entry shows only the
        // header, because this test runs first.
        if (position == 0) {
            holder.location.text = activity.getString(R.string.routeinformation_location)
            holder.departs.text = activity.getString(R.string.routeinformation_departs)
            holder.arrives.text = activity.getString(R.string.routeinformation_arrives)
            holder.layover.text = activity.getString(R.string.routeinformation_layover)
            // Passing the current typeface keeps its family and only adds bold.
            holder.location.setTypeface(holder.location.getTypeface(), Typeface.BOLD)
            holder.departs.setTypeface(holder.departs.getTypeface(), Typeface.BOLD)
            holder.arrives.setTypeface(holder.arrives.getTypeface(), Typeface.BOLD)
            holder.layover.setTypeface(holder.layover.getTypeface(), Typeface.BOLD)
            // A holder reused from the notice row would otherwise keep these columns gone.
            holder.departs.visibility = View.VISIBLE
            holder.arrives.visibility = View.VISIBLE
            holder.layover.visibility = View.VISIBLE
        } else if (position == itemCount - 1) {
            // Only location is filled in here, and the other columns are hidden so their leftover
            // text never shows.
            holder.location.text = activity.getString(R.string.routeinformation_notice)
            holder.location.setTypeface(holder.location.getTypeface(), Typeface.BOLD)
            holder.departs.visibility = View.GONE
            holder.arrives.visibility = View.GONE
            holder.layover.visibility = View.GONE
        } else {
            val tripDetails = tripDetailsList[position]
            holder.location.text = tripDetails.location
            holder.departs.text = DateUtils.normalizeMeridiem(tripDetails.departs)
            holder.arrives.text = DateUtils.normalizeMeridiem(tripDetails.arrives)
            holder.layover.text = tripDetails.layover
            // A null typeface with NORMAL clears the bold left on a header or notice holder that
            // is reused for a trip row.
            holder.location.setTypeface(null, Typeface.NORMAL)
            holder.departs.setTypeface(null, Typeface.NORMAL)
            holder.arrives.setTypeface(null, Typeface.NORMAL)
            holder.layover.setTypeface(null, Typeface.NORMAL)
            holder.departs.visibility = View.VISIBLE
            holder.arrives.visibility = View.VISIBLE
            holder.layover.visibility = View.VISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RouteInformationViewHolder {
        return RouteInformationViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_route_information,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        // The header and notice take over list positions instead of adding extra rows, so the
        // count is just the list size.
        return tripDetailsList.size
    }

    /**
     * Views held by the ViewHolder
     */
    class RouteInformationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val location: TextView = view.findViewById(ViewIds.location)
        val departs: TextView = view.findViewById(ViewIds.depature)
        val arrives: TextView = view.findViewById(ViewIds.arrives)
        val layover: TextView = view.findViewById(ViewIds.layover)
    }

}
