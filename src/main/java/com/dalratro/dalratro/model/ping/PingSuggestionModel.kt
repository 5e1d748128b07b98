/*
 * Pairs a suggested language string with a currency string, both non-null.
 */
package com.dalratro.dalratro.model.ping

import java.io.Serializable

data class PingSuggestionModel(val language: String,
                          val currency: String): Serializable
