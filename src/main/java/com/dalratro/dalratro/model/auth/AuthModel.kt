/*
 * Holds a session token and a session id, with nullable exp, iat and identityId values.
 */
package com.dalratro.dalratro.model.auth

import java.io.Serializable

data class AuthModel (
    val token: String,
    val exp: Int?,
    val iat: Int?,
    val sessionId: String,
    val identityId: String?
): Serializable
