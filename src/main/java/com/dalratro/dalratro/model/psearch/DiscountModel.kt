/*
 * Discount with nullable String-to-BigDecimal amount and rate maps; only amount is reassignable.
 */
package com.dalratro.dalratro.model.psearch

import java.io.Serializable
import java.math.BigDecimal

data class DiscountModel(
        var amount: Map<String, BigDecimal>?,
        val rate: Map<String, BigDecimal>?,
        val type: String?
) : Serializable
