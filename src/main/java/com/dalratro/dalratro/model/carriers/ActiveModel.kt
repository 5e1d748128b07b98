/*
 * Serializable set of three boolean flags carried by each carrier record.
 */
package com.dalratro.dalratro.model.carriers

import java.io.Serializable

data class ActiveModel(
    val booking_ui: Boolean,
    val scrape: Boolean,
    val ui: Boolean
) : Serializable
