/*
 * Carries a versioned response with a required result and meta, an optional error, and raw text
 * that can be reassigned.
 */
package com.dalratro.dalratro.model.live

import com.dalratro.dalratro.model.errors.ResponseErrorModel
import com.dalratro.dalratro.model.meta.MetaModel
import java.io.Serializable

data class LinkResponseModel(val version: String,
                             val error: ResponseErrorModel?,
                             val result: CarrierLinkOpModel,
                             val meta: MetaModel,
                             var raw: String) : Serializable {
    /**
     * Checks only error, so result is present whether or not this returns true.
     */
    fun hasError() = error != null
}
