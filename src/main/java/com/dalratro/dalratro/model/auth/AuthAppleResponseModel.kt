/*
 * Wraps an AppleTokenResponse in an envelope with a version and meta, which are required; the
 * error and the result are nullable, so callers check which one is present.
 */
package com.dalratro.dalratro.model.auth

import com.dalratro.dalratro.model.errors.ResponseErrorModel
import com.dalratro.dalratro.model.meta.MetaModel
import java.io.Serializable

data class AuthAppleResponseModel (
    val version: String,
    val error: ResponseErrorModel?,
    val result: AppleTokenResponse?,
    val meta: MetaModel
): Serializable
