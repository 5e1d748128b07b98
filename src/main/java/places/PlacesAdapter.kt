/*
 * Shows place suggestions, section headers and saved trips in a RecyclerView, adds an attribution
 * row after the backing list, and turns taps into origin or destination choices sent to a
 * PlacesListener. A tapped place follows one of three routes. It is selected at once if it already
 * holds details, or its details are fetched by place ID, or, for the current-location entry,
 * location permissions are checked, the last known location is reverse-geocoded to a locality and
 * that locality's details are fetched. Requests run on a background thread through doAsync, and
 * Gson parses their JSON on the UI thread, where the PlaceModel is changed in place before it
 * reaches the listener. Each request outcome ends with hideProgress on the listener.
 */
package places

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.util2.AppLogger
import app.util2.BuildInfo
import app.util2.ContextUtils
import app.util2.DateUtils
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.dalratro.dalratro.R
import com.dalratro.dalratro.model.places.PlaceModel
import com.dalratro.dalratro.model.places.PlacesResponseModel
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import app.items.SortableItem
import java.util.Calendar
import java.util.Locale

/**
 * items is the caller's MutableList, kept by reference, and updatePlaces clears and refills that
 * same list. Positions 0 until items.size map to items, and position items.size is the footer.
 */
class PlacesAdapter(private val activity: Activity, private val parent: PlacesListener, private var items: MutableList<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val className: String = PlacesAdapter::class.java.simpleName
    /**
     * Picks the icon for address rows and is passed to trackPlaceSelection. updatePlaces sets it
     * even when it ignores an empty list, so icons change at the next bind without a refresh.
     */
    private var recentEnabled: Boolean = true

    // One extra row for the Google attribution footer
    override fun getItemCount(): Int {
        // With 5 items the count is 6, and position 5 is the footer.
        return items.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // The footer check must come first because position items.size has no backing item and
        // indexing it would throw.
        if (isFooterPosition(position)) {
            return ITEM_TYPE_FOOTER
        }
        val item = items[position]
        // A header is a PlaceModel whose description equals one of two localized strings, so a
        // real place with that exact text would also render as a header. SortableItem is tested
        // before the plain PlaceModel case.
        if (item is PlaceModel && item.description == activity.getString(R.string.places_recent_locations)) {
            return ITEM_TYPE_HEADER
        } else if (item is PlaceModel && item.description == activity.getString(R.string.places_recent_history)) {
            return ITEM_TYPE_HEADER
        } else if (item is SortableItem) {
            return ITEM_TYPE_TRIP
        } else if (item is PlaceModel) {
            return ITEM_TYPE_ADDRESS
        }
        // An item of any other class gets -1, which onCreateViewHolder rejects by throwing a
        // RuntimeException.
        return -1
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(viewGroup.context)

        when (viewType) {
            // Layouts are inflated with attachToRoot false because RecyclerView attaches the row
            // itself.
            ITEM_TYPE_HEADER -> return HeaderViewHolder(inflater.inflate(R.layout.places_header, viewGroup, false))
            ITEM_TYPE_ADDRESS -> return PlaceViewHolder(inflater.inflate(R.layout.places_item, viewGroup, false))
            ITEM_TYPE_TRIP -> return TripViewHolder(inflater.inflate(R.layout.places_item_2, viewGroup, false))
            ITEM_TYPE_FOOTER -> return GoogleAttributionViewHolder(inflater.inflate(R.layout.google_attribution, viewGroup, false))
            else -> throw RuntimeException("There is no type that matches the type $viewType")
        }
    }

    private fun isFooterPosition(position: Int): Boolean {
        return position == items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Dispatch goes by holder class, which follows getItemViewType. Each branch still
        // re-checks the item's class and binds nothing if it does not match.
        when (holder) {
            is HeaderViewHolder -> {
                val header = items[position]
                if (header is PlaceModel) {
                    holder.titleView.text = header.description.toUpperCase()
                }
            }
            is PlaceViewHolder -> {
                val place = items[position]
                if (place is PlaceModel) {
                    // When recent mode is on, the current-location entry gets the GPS icon and
                    // other rows get the recent icon. Otherwise every row gets the pin icon.
                    if (recentEnabled) {
                        if (place.description == activity.getString(R.string.places_current_location)) {
                            holder.icon.setImageResource(R.drawable.w_ic_location_gps)
                        } else {
                            holder.icon.setImageResource(R.drawable.w_ic_location_recent)
                        }
                    } else {
                        holder.icon.setImageResource(R.drawable.w_ic_location_pin)
                    }
                    holder.name.text = place.description
                    // The lambda captures the position at bind time, and that is the position
                    // later reported to trackPlaceSelection.
                    holder.container.setOnClickListener { view -> onPlaceItemClick(place, position, view) }
                }
            }
            is TripViewHolder -> {
                val trip = items[position]
                if (trip is SortableItem) {
                    holder.originName.text = trip.originName
                    holder.destinationName.text = trip.destinationName

                    // A null or empty return date means a one-way trip, which shows the one-way
                    // arrow and only the departure day.
                    if (trip.returnDate.isNullOrEmpty()) {
                        holder.oneWayArrow.visibility = View.VISIBLE
                        holder.roundTripArrow.visibility = View.GONE
                        val departDate = DateUtils.parseDate(trip.departDate)
                        if (departDate != null) {
                            // Month names are the US short forms, so a departure of March 5 shows
                            // as "Mar 5". If parsing fails, travelDates is not set here.
                            holder.travelDates.text = "${departDate.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US)} ${departDate.get(Calendar.DAY_OF_MONTH)}"
                        }
                    } else {
                        holder.oneWayArrow.visibility = View.GONE
                        holder.roundTripArrow.visibility = View.VISIBLE
                        val departDate = DateUtils.parseDate(trip.departDate)
                        val returnDate = DateUtils.parseDate(trip.returnDate)
                        if (departDate != null && returnDate != null) {
                            // A round trip shows both ends, for example "Mar 5 - Mar 12". Both
                            // dates must parse or the text is not set.
                            holder.travelDates.text = "${departDate.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US)} ${departDate.get(Calendar.DAY_OF_MONTH)} - ${returnDate.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US)} ${returnDate.get(Calendar.DAY_OF_MONTH)}"
                        }
                    }

                    holder.container.setOnClickListener { view -> onTripItemClick(trip, view) }
                }
            }
            is GoogleAttributionViewHolder -> {

            }
        }
    }

    // Looks up the locality at the place's coordinates, then loads its details
    private fun geocodeLocation(place: PlaceModel) {
        // The request runs on a background thread, and the response is handled on the UI thread. A
        // null response only hides the progress.
        doAsync {
            // The request locale is the context's language tag in lower case.
            val locale = ContextUtils.getLanguageTag(activity).toLowerCase()

            val params = LinkedHashMap<String, String>()
            params["locale"] = locale
            // Coordinates are joined with a comma, for example "40.7,-74.0".
            params["latlng"] = "${place.lat},${place.lng}"
            params["result_type"] = "locality"

            // If the application or its API manager is missing, the safe calls give null, which
            // only hides the progress.
            val jsonData = BuildInfo.getDalratroApplication(activity)?.clientAPIManager?.geocode(params)

            uiThread {
                if (jsonData != null) {
                    var responseModel: PlacesResponseModel? = null
                    try {
                        responseModel = Gson().fromJson(jsonData, PlacesResponseModel::class.java)
                    } catch (e: JsonSyntaxException) {
                        AppLogger.log(className, "latlng=${place.lat},${place.lng}")
                        AppLogger.logError(className, "Exception", e)
                        AppLogger.log(className, "Bad data from geocode endpoint: $jsonData")
                        parent.hideProgress()
                        return@uiThread
                    }

                    // Success needs a non-null result and a null error. Any other response shows a
                    // short toast and hides the progress.
                    if (responseModel?.result != null && responseModel.error == null) {
                        val result = responseModel.result
                        // The place is overwritten with the geocoded locality's ID, name (or its
                        // formatted address when the name is null) and coordinates. The details
                        // request that follows then uses that new placeID.
                        place.placeID = result.place_id

                        if (result.name != null) {
                            place.description = result.name
                        } else {
                            place.description = result.formatted_address
                        }

                        place.lat = result.geometry.location.lat
                        place.lng = result.geometry.location.lng
                        // Progress stays shown here because placeDetails hides it when its own
                        // response arrives.
                        placeDetails(place)
                    } else {
                        AppLogger.log(className, "No results for GPS loc: ${place.lat},${place.lng}")

                        val text = activity.getString(R.string.places_no_location_available)
                        val toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT)
                        toast.show()
                        parent.hideProgress()
                    }
                } else {
                    parent.hideProgress()
                }
            }
        }
    }

    /**
     * The current-location entry is matched by its localized description. It shows progress and
     * needs both fine and coarse location granted. If either is missing, both are requested with
     * REQUEST_LOCATION_PERMISSION_CODE and nothing further happens in this class.
     */
    fun onPlaceSelected(place: PlaceModel) {
        if (place.description == activity.getString(R.string.places_current_location)) {

            parent.showProgress()

            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                useCurrentLocation(place)
            } else {
                ActivityCompat.requestPermissions(activity, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_LOCATION_PERMISSION_CODE)
            }
        } else if (place.details.isNotEmpty()) {
            selectPlace(place)
        } else {
            placeDetails(place)
        }
    }

    private fun selectPlace(place: PlaceModel) {
        // The listener's mode decides whether the place fills the origin or the destination.
        if (parent.isOriginSelection()) {
            parent.setOriginPlace(place)
        } else {
            parent.setDestinationPlace(place)
        }
    }

    /**
     * Fetches full details for place.placeID from the "google" source. It passes the listener's
     * session token, and place.details afterwards holds the result serialized back to JSON.
     */
    private fun placeDetails(place: PlaceModel) {
        doAsync {
            val locale = ContextUtils.getLanguageTag(activity).toLowerCase()

            val placeId = place.placeID
            val params = LinkedHashMap<String, String>()
            params["sessiontoken"] = parent.getSessionToken()

            val jsonData = BuildInfo.getDalratroApplication(activity)?.clientAPIManager?.getPlaces(locale, "google", placeId, params)

            uiThread {
                // A null response, a result-less response or an error response all fall through to
                // the hideProgress below with the place unchanged and no listener selection. Only
                // a parse error returns early, after hiding the progress itself.
                if (jsonData != null) {
                    var responseModel: PlacesResponseModel? = null
                    try {
                        responseModel = Gson().fromJson(jsonData, PlacesResponseModel::class.java)
                    } catch (e: JsonSyntaxException) {
                        AppLogger.log(className, "place_id=${place.placeID}")
                        AppLogger.logError(className, "Exception", e)
                        AppLogger.log(className, "Bad data from places endpoint: $jsonData")
                        parent.hideProgress()
                        return@uiThread
                    }

                    if (responseModel?.result != null && responseModel.error == null) {
                        // Storing the result here is what lets a later onPlaceSelected on the same
                        // object skip the fetch.
                        place.details = Gson().toJson(responseModel.result)

                        if (responseModel.result.name != null) {
                            place.description = responseModel.result.name
                        } else {
                            place.description = responseModel.result.formatted_address
                        }

                        place.lat = responseModel.result.geometry.location.lat
                        place.lng = responseModel.result.geometry.location.lng

                        // This routes the same way as selectPlace.
                        if (parent.isOriginSelection()) {
                            parent.setOriginPlace(place)
                        } else {
                            parent.setDestinationPlace(place)
                        }
                    } else {
                        AppLogger.log(className, "No results for place_id: ${place.placeID}")
                    }
                }

                parent.hideProgress()
            }
        }
    }

    /**
     * An empty list is ignored entirely, so the old rows stay and nothing is redrawn. A non-empty
     * list replaces the shared list's contents and triggers a full refresh.
     */
    fun updatePlaces(newPlaces: List<Any>, isRecentEnabled: Boolean) {
        this.recentEnabled = isRecentEnabled
        if (newPlaces.isEmpty()) {
            return
        } else if (items.isNotEmpty() == true) {
            items.clear()
        }
        items.addAll(newPlaces)
        notifyDataSetChanged()
    }

    private fun useCurrentLocation(place: PlaceModel) {
        // Without a last known location both coordinates become 0.0, and geocodeLocation is still
        // called with "0.0,0.0".
        place.lat = this.parent.getLastLocation()?.latitude ?: 0.0
        place.lng = this.parent.getLastLocation()?.longitude ?: 0.0
        geocodeLocation(place)
    }

    /**
     * Copies the trip's origin and destination fields into two new PlaceModels. It passes the
     * dates through as the trip's strings, with a null or empty return date for a one-way trip.
     */
    private fun selectTrip(trip: SortableItem) {
        val originPlace = PlaceModel()
        originPlace.description = trip.originName
        originPlace.details = trip.originDetails
        originPlace.placeID = trip.originPlaceID
        originPlace.lat = trip.originLat
        originPlace.lng = trip.originLng

        val destinationPlace = PlaceModel()
        destinationPlace.description = trip.destinationName
        destinationPlace.details = trip.destinationDetails
        destinationPlace.placeID = trip.destinationPlaceID
        destinationPlace.lat = trip.destinationLat
        destinationPlace.lng = trip.destinationLng

        parent.saveTrip(originPlace, destinationPlace, trip.departDate, trip.returnDate)
    }

    private fun onPlaceItemClick(item: Any, position: Int, view: View) {
        if (item is PlaceModel) {
            onPlaceSelected(item)

            // The current-location entry is not tracked. Other places are tracked right after
            // onPlaceSelected returns, before any async fetch it started has finished.
            if (item.description != activity.getString(R.string.places_current_location)) {
                parent.trackPlaceSelection(item.placeID, position, recentEnabled)
            }
        }
    }

    private fun onTripItemClick(item: Any, view: View) {
        if (item is SortableItem) {
            // The trip is saved first and the sheet is closed afterwards.
            selectTrip(item)
            parent.closeSheet()
        }
    }

    companion object {
        /**
         * These view type values tie getItemViewType to onCreateViewHolder, and -1 is deliberately
         * outside them.
         */
        const val ITEM_TYPE_HEADER = 0
        const val ITEM_TYPE_ADDRESS = 1
        const val ITEM_TYPE_TRIP = 2
        const val ITEM_TYPE_FOOTER = 3

        /**
         * The request code sent with the permission request, so the Activity's result handler can
         * recognize it.
         */
        const val REQUEST_LOCATION_PERMISSION_CODE: Int = 1001
    }

    /**
     * Each holder looks up its child views once, when the holder is created, and reuses them
     * across binds.
     */
    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = itemView.findViewById(R.id.item_header_title)
        val container: ConstraintLayout = itemView.findViewById(R.id.item_header_container)
    }

    class PlaceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = itemView.findViewById(R.id.item_type_1_place_icon)
        val name: TextView = itemView.findViewById(R.id.item_type_1_place_name)
        val container: ConstraintLayout = itemView.findViewById(R.id.item_type_1_container)
    }

    /**
     * The trip row uses both arrow views, and binding makes exactly one of them visible.
     */
    class TripViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = itemView.findViewById(R.id.item_type_2_place_icon)
        val detailsGroup: ConstraintLayout = itemView.findViewById(R.id.item_type_2_details_group)

        val originName: TextView = itemView.findViewById(R.id.item_type_2_origin_place_name)
        val destinationName: TextView = itemView.findViewById(R.id.item_type_2_destination_place_name)

        val oneWayArrow: ImageView = itemView.findViewById(R.id.item_type_2_one_way_arrow)
        val roundTripArrow: ImageView = itemView.findViewById(R.id.item_type_2_round_trip_arrow)

        val travelDates: TextView = itemView.findViewById(R.id.item_type_2_travel_dates)

        val container: ConstraintLayout = itemView.findViewById(R.id.item_type_2_container)
    }

    class GoogleAttributionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = itemView.findViewById(R.id.googleImage)
        val container: ConstraintLayout = itemView.findViewById(R.id.googleContainer)
    }
}
