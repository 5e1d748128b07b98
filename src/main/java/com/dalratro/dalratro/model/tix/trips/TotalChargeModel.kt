package com.dalratro.dalratro.model.tix.trips

import java.io.Serializable
import java.math.BigDecimal

/**
 * Model for a total charge amount
 */
data class TotalChargeModel(
        val amount : BigDecimal,
        val currency: String,
        val exchangeRate : BigDecimal
): Serializable
