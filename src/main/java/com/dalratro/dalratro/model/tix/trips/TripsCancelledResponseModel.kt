package com.dalratro.dalratro.model.tix.trips

import com.dalratro.dalratro.model.errors.ResponseErrorModel
import com.dalratro.dalratro.model.meta.MetaModel
import java.io.Serializable

/**
 * Model for Trips cancelled response
 */
data class TripsCancelledResponseModel (
        val result: OrderModel,
        val meta: MetaModel,
        val error: ResponseErrorModel?
) : Serializable
