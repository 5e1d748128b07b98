/*
 * Uses the same envelope shape as AuthAppleResponseModel but carries an AuthModel result; version
 * and meta are required, while error and result may be null.
 */
package com.dalratro.dalratro.model.auth

import com.dalratro.dalratro.model.errors.ResponseErrorModel
import com.dalratro.dalratro.model.meta.MetaModel
import java.io.Serializable

data class AuthResponseModel (
    val version: String,
    val error: ResponseErrorModel?,
    val result: AuthModel?,
    val meta: MetaModel
): Serializable
