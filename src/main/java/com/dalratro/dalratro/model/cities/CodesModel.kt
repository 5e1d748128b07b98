/*
 * Pairs a name with a string value; both are non-null.
 */
package com.dalratro.dalratro.model.cities

import java.io.Serializable

data class CodesModel (
    val name: String,
    val value: String
) : Serializable
