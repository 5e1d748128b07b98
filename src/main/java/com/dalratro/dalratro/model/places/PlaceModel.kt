/*
 * A mutable place record whose fields default to empty strings and 0.0 until assigned.
 */
package com.dalratro.dalratro.model.places

import java.io.Serializable

class PlaceModel : Serializable {
    var placeID: String = ""
    var details: String = ""
    var description: String = ""
    var lat: Double = 0.0
    var lng: Double = 0.0

    companion object {
        /**
         * Copies all five fields into a new instance, so editing one object never changes the
         * other.
         */
        fun copy(place: PlaceModel): PlaceModel {
            val copyPlace = PlaceModel()
            copyPlace.description = place.description
            copyPlace.placeID = place.placeID
            copyPlace.lat = place.lat
            copyPlace.lng = place.lng
            copyPlace.details = place.details
            return copyPlace
        }
    }
}
