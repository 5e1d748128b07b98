/*
 * Response envelope for user info; error is nullable, but result is declared non-null, so it must
 * always be present.
 */
package com.dalratro.dalratro.model.userinfo

import com.dalratro.dalratro.model.errors.ResponseErrorModel
import com.dalratro.dalratro.model.meta.MetaModel
import java.io.Serializable

data class UserInfoResponseModel constructor(
        val version: String,
        val error: ResponseErrorModel?,
        val result: UserInfoModel,
        val meta: MetaModel
):Serializable
