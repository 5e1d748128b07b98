package com.dalratro.dalratro.model.tix.trips

import com.dalratro.dalratro.model.booking.TravelersModel
import java.io.Serializable

/**
 * Model for a ticket with its travelers and trips
 */
data class TicketsModel(
    val ticket : TicketModel,
    val travelers: List<TravelersModel>,
    val trips : List<TripsModel>
) : Serializable
