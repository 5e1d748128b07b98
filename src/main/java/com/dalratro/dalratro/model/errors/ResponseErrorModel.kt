/*
 * Carries a reply's error details, with getters preferring the first nested ErrorModel over the
 * top-level fields.
 */
package com.dalratro.dalratro.model.errors

import java.io.Serializable

data class ResponseErrorModel(val code: Int, val message: String, val status: Int,
                              val errorKey: String?, val codeKey: String?,
                              val errors: List<ErrorModel>) : Serializable {

    /**
     * An empty errors list falls back to the top-level code; otherwise the entry at index 0 wins.
     */
    fun getFirstErrorCode(): Int {
        return if (errors.isNotEmpty()) errors[0].code else code
    }

    fun getFirstErrorMessage(): String {
        return if (errors.isNotEmpty()) errors[0].message else message
    }

}
