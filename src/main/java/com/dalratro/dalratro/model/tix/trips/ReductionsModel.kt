/*
 * One refund reduction; RefundModel.totalReductions adds up the amount fields of a list of these.
 */
package com.dalratro.dalratro.model.tix.trips

import java.io.Serializable
import java.math.BigDecimal

data class ReductionsModel(
    val amount: BigDecimal,
    val type: String,
    val translationKey: String?) : Serializable
