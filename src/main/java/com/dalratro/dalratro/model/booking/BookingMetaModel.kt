/*
 * Serializable booking metadata whose payment provider is recomputed from formVersion on every
 * read.
 */
package com.dalratro.dalratro.model.booking

import com.dalratro.dalratro.model.PaymentProvider
import java.io.Serializable

data class BookingMetaModel(
    val dataSources: DataSourcesModel,
    val formVersion: String?
) : Serializable {
    /**
     * Only the exact string "2.4.0" selects Ayden; null or any other version falls back to Fiserv.
     */
    val paymentProvider: PaymentProvider
        get() = when (formVersion) {
            "2.4.0" -> PaymentProvider.Ayden
            else -> PaymentProvider.Fiserv
        }
}
