package com.dalratro.dalratro.model.tix.trips

import com.dalratro.dalratro.model.errors.ResponseErrorModel
import com.dalratro.dalratro.model.meta.MetaModel
import java.io.Serializable

/**
 * Pairs an OrdersModel result with its MetaModel; error is nullable.
 */
data class TripsResponseModel(
  val result: OrdersModel,
  val meta: MetaModel,
  val error: ResponseErrorModel?
) : Serializable
