/*
 * Pairs a list of itinerary entries with their metadata in one serializable value.
 */
package com.dalratro.dalratro.model.psearch

import java.io.Serializable

data class ItineraryInfoModel(
        val itinerary : List<ItineraryModel>,
        val metadata : MetadataModel
) : Serializable
