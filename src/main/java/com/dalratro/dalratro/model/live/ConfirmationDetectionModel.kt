/*
 * Wraps a single nullable selector string in a Serializable data class.
 */
package com.dalratro.dalratro.model.live

import java.io.Serializable

data class ConfirmationDetectionModel(val selector: String?) : Serializable
