/*
 * Non-null offset, limit and count plus a country code string.
 */
package com.dalratro.dalratro.model.ping

import java.io.Serializable

data class PingMetaModel(
    val offset: Int,
    val limit: Int,
    val count: Int,
    val countryCode: String
) : Serializable
