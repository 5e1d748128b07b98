/*
 * Immutable, Java-serializable address of five strings, all non-null.
 */
package com.dalratro.dalratro.model.stations

import java.io.Serializable

data class AddressModel(
    val city: String,
    val postal: String,
    val state: String,
    val country: String,
    val street1: String
): Serializable
