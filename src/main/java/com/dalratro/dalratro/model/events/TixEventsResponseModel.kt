/*
 * Pairs a required result with an error that may be null.
 */
package com.dalratro.dalratro.model.events

import java.io.Serializable

data class TixEventsResponseModel(val result: TixEventsResultModel,
                                  val error: TixEventsErrorModel?) : Serializable
