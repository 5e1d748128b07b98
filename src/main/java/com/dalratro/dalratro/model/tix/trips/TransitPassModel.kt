/*
 * Serializable holder for one Google Pay JWT string, which may be null.
 */
package com.dalratro.dalratro.model.tix.trips

import java.io.Serializable

data class TransitPassModel(
    val googlePayJwt : String?
) : Serializable
