/*
 * Serializable result pairing a status string with an S3Model; TicketResponseModel holds it as a
 * nullable field.
 */
package com.dalratro.dalratro.model.tix.trips

import java.io.Serializable

data class TicketResultModel(
    val status : String,
    val s3 : S3Model
) : Serializable
