/*
 * Wraps the datadog settings value, which is nullable and may be absent.
 */
package com.dalratro.dalratro.model.ping

import java.io.Serializable

data class PingSettingsModel(
        val datadog: PingDatadogModel?
): Serializable
