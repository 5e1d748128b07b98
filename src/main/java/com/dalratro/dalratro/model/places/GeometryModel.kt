/*
 * Holds a location point, its location type string, and two corner-bounded boxes for bounds and
 * viewport.
 */
package com.dalratro.dalratro.model.places

import java.io.Serializable

data class GeometryModel(val bounds: BoundsModel,
                         val location: LatLngModel,
                         val location_type: String,
                         val viewport: BoundsModel): Serializable
