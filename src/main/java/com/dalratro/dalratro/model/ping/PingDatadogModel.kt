/*
 * Groups four Float sample-rate values into one serializable, comparable data object.
 */
package com.dalratro.dalratro.model.ping

import java.io.Serializable

data class PingDatadogModel(
    val uiSampleRate: Float,
    val uiPremiumSampleRate: Float,
    val iosSampleRate: Float,
    val androidSampleRate: Float
) : Serializable
