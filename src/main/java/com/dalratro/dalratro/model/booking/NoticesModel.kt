/*
 * Serializable data holder pairing a label string with a type string.
 */
package com.dalratro.dalratro.model.booking

import java.io.Serializable

data class NoticesModel(val label: String, val type: String) : Serializable
