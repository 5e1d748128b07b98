/*
 * Serializable pairing of an optional ReplaceModel with an optional, nullable show flag.
 */
package com.dalratro.dalratro.model.booking

import java.io.Serializable

data class DoModel(
    val replace: ReplaceModel?,
    val show: Boolean?
) : Serializable
