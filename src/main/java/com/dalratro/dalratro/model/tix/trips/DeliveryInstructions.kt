/*
 * Serializable delivery details for a trip: a delivery type string plus whether ID is required.
 */
package com.dalratro.dalratro.model.tix.trips

import java.io.Serializable

/**
 * CONFIRMATION_NUMBER, ETICKET, MANIFEST, WILL_CALL, PRINT_OUT
 */
data class DeliveryInstructions(val type: String,
                                val idRequired: Boolean) : Serializable {
    /**
     * These are the known type values, but the type field is a plain String and the constructor
     * does not check it against them.
     */
    companion object {
      const val DELIVERY_TYPE_CONFIRMATION_NUMBER = "CONFIRMATION_NUMBER"
      const val DELIVERY_TYPE_ETICKET = "ETICKET"
      const val DELIVERY_TYPE_MANIFEST = "MANIFEST"
      const val DELIVERY_TYPE_PRINT_OUT = "PRINT_OUT"
      const val DELIVERY_TYPE_WILL_CALL = "WILL_CALL"
    }
  }
