/*
 * Serializable record of a traveler's name and confirmation number.
 */
package com.dalratro.dalratro.model.booking

import java.io.Serializable

data class TravelersModel(val firstName: String, val lastName: String, val confirmationNumber: String) : Serializable
