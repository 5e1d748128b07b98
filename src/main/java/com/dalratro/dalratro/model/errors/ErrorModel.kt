/*
 * Holds one error entry: an integer code, a code key and a message.
 */
package com.dalratro.dalratro.model.errors

import java.io.Serializable

data class ErrorModel(val code: Int, val codeKey: String, val message: String) : Serializable
