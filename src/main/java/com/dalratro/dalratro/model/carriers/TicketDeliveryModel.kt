/*
 * Records eight non-null yes/no flags about ticket delivery; being Serializable, instances can go
 * through Java serialization.
 */
package com.dalratro.dalratro.model.carriers

import java.io.Serializable

data class TicketDeliveryModel (
    val eTicket: Boolean,
    val exactCCRequiredForWillCall: Boolean,
    val idRequired: Boolean,
    val mobilePass: Boolean,
    val passengerList: Boolean,
    val print: Boolean,
    val ticketNumber: Boolean,
    val willCall: Boolean
) : Serializable
