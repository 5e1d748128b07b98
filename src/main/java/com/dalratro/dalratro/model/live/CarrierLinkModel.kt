/*
 * Holds the parts of a carrier link (method, protocol, port, host, path, ordered query map, full
 * href and timestamp) and derives whether it is a deeplink.
 */
package com.dalratro.dalratro.model.live

import java.io.Serializable
import java.util.LinkedHashMap

data class CarrierLinkModel(val method: String,
                            val protocol: String,
                            val port: String,
                            val host: String,
                            val path: String,
                            val query: LinkedHashMap<String, String>,
                            val href: String,
                            val timestamp: String) : Serializable
{
        // Recomputed from href on every read rather than stored.
        val isDeeplink: Boolean
                get()
                {
                        if (href == null)
                                return false

                        // True when href lacks the text anywhere; a match even inside the query
                        // makes it false.
                        return !(href.contains("travel-booking.example"))
                }
}
