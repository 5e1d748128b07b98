/*
 * The minimum and maximum USD amounts, held as BigDecimal to avoid floating-point rounding of
 * money.
 */
package com.dalratro.dalratro.model.aggregate

import java.io.Serializable
import java.math.BigDecimal

data class UsdCurrenyModel(
    val min: BigDecimal,
    val max: BigDecimal
) : Serializable
