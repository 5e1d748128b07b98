package com.dalratro.dalratro.model.tix.trips

import app.util2.sumBigDecimals
import java.io.Serializable
import java.math.BigDecimal

/**
"refund": {
  "reductions": [
    {
      "amount": 0.00,
      "type": "TYPE_CANCELLATION_FEE"
    }
  ],
  "currency": "USD",
  "amount": 1.23,
  "receipt_id": "ABC123"
}
 */
data class RefundModel(
    val reductions: List<ReductionsModel>?,
    val currency: String?,
    val amount: BigDecimal?,
  val receipt_id: String?
) : Serializable
{
  // Total refund reductions
  val totalReductions : BigDecimal
    get() {
      // Null reductions give zero. BigDecimal(0.0) has scale 0, so it prints as 0, not 0.00.
      return reductions?.sumBigDecimals { it.amount }
        ?: BigDecimal(0.0)
    }
}
