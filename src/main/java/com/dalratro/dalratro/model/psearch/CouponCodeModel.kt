/*
 * Serializable pair of a client code and a service code.
 */
package com.dalratro.dalratro.model.psearch

import java.io.Serializable

data class CouponCodeModel (
        val client_code: String,
        val service_code: String,
) : Serializable
