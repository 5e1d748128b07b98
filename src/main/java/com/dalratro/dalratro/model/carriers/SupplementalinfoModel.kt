/*
 * Holds a string-to-boolean flag map for trips and one itinerary flag.
 */
package com.dalratro.dalratro.model.carriers

import java.io.Serializable
import java.util.HashMap

data class SupplementalinfoModel (
    val tripinfo: HashMap<String, Boolean>,
    val itineraryinfo: Boolean
) : Serializable
