package com.dalratro.dalratro.model.tix.trips

import com.dalratro.dalratro.model.errors.ResponseErrorModel
import com.dalratro.dalratro.model.meta.TripsMetaModel
import java.io.Serializable

/**
 * Model for Tickets response model
 */
data class TicketResponseModel(
    val version: String,
    val error: ResponseErrorModel?,
    val result: TicketResultModel?,
    val meta: TripsMetaModel
) : Serializable
