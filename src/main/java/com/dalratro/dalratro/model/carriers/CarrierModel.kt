/*
 * Serializable carrier record that nests the supplemental, booking, activity and ticket-delivery
 * models, with helpers that derive an icon URL and a mobile-boarding flag.
 */
package com.dalratro.dalratro.model.carriers

import java.io.Serializable

data class CarrierModel(
    val _id: String,
    val carrier_id: String,
    val spider: String,
    val name: String,
    val vehicle_type: String,
    val livecheck: Boolean,
    val supplementalinfo: SupplementalinfoModel,
    val id: String,
    val book: BookModel,
    val active: ActiveModel,
    val ticketDelivery: TicketDeliveryModel,
    val supported_currencies: List<String>,
    val preferred_currency: String
) : Serializable {
    /**
     * Joins the icon base URL, carrier_id and a .png suffix, so carrier_id abc gives the base
     * followed by abc.png.
     */
    fun getCarrierIconURL(): String {
        return "$CARRIERS_ICONS_URL$carrier_id.png"
    }

    /**
     * Returns the inverse of the ticket delivery print flag, so a carrier whose tickets print
     * gives false.
     */
    fun hasMobileBoarding(): Boolean {
        return !ticketDelivery.print
    }

    companion object {
        const val CARRIERS_ICONS_URL = "https://static-01.cdn.example/s3/carriers/icons-x2/"
        /**
         * Comma-separated field names; it includes neither _id nor id.
         */
        const val FIELDS =
            "supplementalinfo,carrier_id,name,vehicle_type,livecheck,book,active,ticketDelivery,supported_currencies,preferred_currency,spider"
    }
}
