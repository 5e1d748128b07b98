/*
 * Holds one fare detail as a pair of type and value strings.
 */
package com.dalratro.dalratro.model.tripinfo

import java.io.Serializable

data class FareInfoModel (
    val type: String,
    val value: String
) : Serializable
