/*
 * Holds one travel alert with its id, text, link and a dismissable flag.
 */
package com.dalratro.dalratro.model.travelalerts

import java.io.Serializable

data class TravelAlertsModel constructor(
    val id: String,
    val description: String,
    val url: String,
    val dismissable: Boolean
): Serializable
