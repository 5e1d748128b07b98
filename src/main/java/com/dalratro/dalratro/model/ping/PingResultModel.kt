/*
 * Groups a message, capability strings, suggestion, settings and IP location into one Serializable
 * value.
 */
package com.dalratro.dalratro.model.ping

import java.io.Serializable

data class PingResultModel(
        val message: String,
        val capabilities: ArrayList<String>,
        val suggestion: PingSuggestionModel,
        val settings: PingSettingsModel,
        val ipLocation: PingIpLocationModel
): Serializable
