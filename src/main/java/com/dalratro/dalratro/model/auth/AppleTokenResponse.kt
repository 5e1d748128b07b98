/*
 * Holds token strings, an expiry count and a token type, each nullable, so any may be absent.
 */
package com.dalratro.dalratro.model.auth

import java.io.Serializable

data class AppleTokenResponse (
        val access_token: String?,
        val expires_in: Int?,
        val id_token: String?,
        val refresh_token: String?,
        val token_type: String?
): Serializable
