/*
 * Turns raw place-details JSON for an origin and a destination into PlaceModel objects, hands
 * copies to the activity, then optionally starts a trip search. Each side is handled on its own. A
 * null payload is ignored, malformed JSON is logged and skips only that side, and a response with
 * no result or with an error is logged without changing the activity. Origin is processed before
 * destination. The trip search step runs whether or not either place was set.
 */
package com.dalratro.dalratro.search.ui

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.dalratro.dalratro.model.places.PlaceModel
import com.dalratro.dalratro.model.places.PlacesResponseModel
import app.util2.AppLogger

class ParsePlaceDetailsAction(
    private val originPlaceJson: String?,
    private val destinationPlaceJson: String?,
    private val startTripSearch: Boolean,
    private val activity: SearchActivityKt,
    private val originPlaceId: String?,
    private val destinationPlaceId: String?
) : Function1<SearchActivityKt, Unit> {
    /**
     * The it receiver is unused; every call goes through the activity passed to the constructor.
     */
    override fun invoke(it: SearchActivityKt) {
        // Parse JSON response to get address, lat, lng
        if (originPlaceJson != null) {
            run {
                // Gson throws JsonSyntaxException on malformed input, and a null model is caught
                // by the result check below.
                val detailsResponseModel: PlacesResponseModel? = try {
                    Gson().fromJson(
                        originPlaceJson,
                        PlacesResponseModel::class.java
                    )
                } catch (e: JsonSyntaxException) {
                    AppLogger.logWarning(activity.className, "place_id=" + originPlaceId)
                    AppLogger.logError(
                        activity.className,
                        "Exception",
                        e
                    )
                    AppLogger.logWarning(
                        activity.className, "Bad data from places endpoint: " + originPlaceJson
                    )
                    // Leaves only this run block, so the destination is still parsed and the trip
                    // search can still start.
                    return@run
                }

                // A null model fails the ?. check, and a present error field rejects the response
                // even when a result exists.
                if (detailsResponseModel?.result == null || detailsResponseModel.error != null) {
                    // No results / error
                    AppLogger.logWarning(
                        activity.className,
                        "No results for place_id: " + originPlaceId
                    )
                } else {
                    // Populate variables
                    val place: PlaceModel = PlaceModel()
                    place.placeID = originPlaceId.orEmpty()
                    // Because the parsed result is re-serialized, details keeps only the fields
                    // the result model maps, not the raw endpoint payload.
                    val placeSpecificsStr = Gson().toJson(detailsResponseModel.result)
                    place.details = placeSpecificsStr
                    // The name is preferred for the description. For example, name null with
                    // formatted_address "10 Main St" gives "10 Main St", while name "Central
                    // Station" wins over any address.
                    if (detailsResponseModel.result.name == null) {
                        place.description = detailsResponseModel.result.formatted_address
                    } else {
                        place.description = detailsResponseModel.result.name
                    }
                    place.lat = detailsResponseModel.result.geometry.location.lat
                    place.lng = detailsResponseModel.result.geometry.location.lng

                    activity.setOriginPlace(PlaceModel.copy(place))
                }
            }
        }
        // Parse JSON response to get address, lat, lng
        if (destinationPlaceJson != null) {
            run {
                val detailsResponseModel: PlacesResponseModel? = try {
                    Gson().fromJson(
                        destinationPlaceJson,
                        PlacesResponseModel::class.java
                    )
                } catch (e: JsonSyntaxException) {
                    AppLogger.logWarning(activity.className, "place_id=" + destinationPlaceId)
                    AppLogger.logError(
                        activity.className,
                        "Exception",
                        e
                    )
                    AppLogger.logWarning(
                        activity.className,
                        "Bad data from places endpoint: " + destinationPlaceJson
                    )
                    return@run
                }

                if (detailsResponseModel?.result == null || detailsResponseModel.error != null) {
                    // No results / error
                    AppLogger.logWarning(
                        activity.className,
                        "No results for place_id: " + destinationPlaceId
                    )
                } else {
                    // Populate variables
                    val place: PlaceModel = PlaceModel()
                    place.placeID = destinationPlaceId.orEmpty()
                    val placeSpecificsStr = Gson().toJson(detailsResponseModel.result)
                    place.details = placeSpecificsStr
                    if (detailsResponseModel.result.name == null) {
                        place.description = detailsResponseModel.result.formatted_address
                    } else {
                        place.description = detailsResponseModel.result.name
                    }
                    place.lat = detailsResponseModel.result.geometry.location.lat
                    place.lng = detailsResponseModel.result.geometry.location.lng

                    activity.setDestinationPlace(PlaceModel.copy(place))
                }
            }
        }

        // Start the trip search if requested
        if (startTripSearch) {
            // Passes the negation of the pending flag: if isTripSearchPending is true the call
            // gets false, and if it is false the call gets true.
            activity.startTripSearchStatic(!activity.isTripSearchPending)
        }
    }
}
