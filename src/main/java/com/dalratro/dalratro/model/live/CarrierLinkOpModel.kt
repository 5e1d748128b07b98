/*
 * Groups an OpModel with three nullable companion models and a native booking flag into one
 * Serializable data class.
 */
package com.dalratro.dalratro.model.live

import java.io.Serializable

data class CarrierLinkOpModel(val op: OpModel,
                              val link: CarrierLinkModel?,
                              val confirmationDetection: ConfirmationDetectionModel?,
                              val autofill: AutofillModel?,
                              val nativeBookingEnabled: Boolean) : Serializable
