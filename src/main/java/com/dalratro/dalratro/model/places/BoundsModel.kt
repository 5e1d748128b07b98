/*
 * A rectangle given by its northeast and southwest corner coordinates.
 */
package com.dalratro.dalratro.model.places

import java.io.Serializable

data class BoundsModel(val northeast: LatLngModel, val southwest: LatLngModel): Serializable
