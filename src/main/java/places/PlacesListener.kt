/*
 * Callbacks the adapter uses to reach its host: progress display, origin or destination mode, a
 * session token and last location for requests, and delivery of chosen places, trips and selection
 * tracking.
 */
package places

import android.location.Location
import com.dalratro.dalratro.model.places.PlaceModel

interface PlacesListener {
    fun getSessionToken(): String
    fun showProgress()
    fun hideProgress()
    fun isOriginSelection(): Boolean
    fun setOriginPlace(place: PlaceModel)
    fun setDestinationPlace(place: PlaceModel)
    fun getLastLocation(): Location?
    fun closeSheet()
    fun trackPlaceSelection(placeId: String, position: Int, isRecent: Boolean)
    fun saveTrip(originPlace: PlaceModel, originDestination: PlaceModel, originDepartDate: String, originReturnDate: String?)
}
