/*
 * Holds one checkout event's fields as a Serializable data class, with device type, manufacturer
 * and OS name taken from the running Android build. The secondary constructor accepts only
 * caller-supplied values and forwards them, with those platform values, to the primary
 * constructor.
 */
package com.dalratro.dalratro.api.model.events

import android.os.Build
import java.io.Serializable

/**
 * Build values in the defaults are read each time an instance is built. Java serialization of this
 * object only succeeds if LocationModel is also Serializable.
 */
data class CheckoutEventRequestBody(
    var cognito_identity_id: String? = null,
    var sp_domain_id: String,
    var sp_network_id: String,
    var email: String? = null,
    var device_token: String? = null,
    var device_id: String,
    val device_type: String = "android",
    val device_manufacturer: String = Build.MANUFACTURER,
    val os_name: String = "Android ${Build.VERSION.RELEASE}",
    var network_carrier: String? = null,
    var user_locale: String,
    var user_currency: String,
    var location: LocationModel,
    var itinerary_id: String,
    var link_type: String
) : Serializable {
                        /**
                         * Leaves out the three device fields so positional calls can skip them,
                         * and requires a non-null network_carrier.
                         */
                        constructor(
                            cognito_identity_id: String?,
                            sp_domain_id: String,
                            sp_network_id: String,
                            email: String?,
                            deviceToken: String?,
                            device_id: String,
                            network_carrier: String,
                            user_locale: String,
                            user_currency: String,
                            location: LocationModel,
                            itinerary_id: String,
                            link_type: String
                        ) : this(
        cognito_identity_id,
        sp_domain_id,
        sp_network_id,
        email,
        deviceToken,
        device_id,
        "android",
        Build.MANUFACTURER,
        "Android ${Build.VERSION.RELEASE}",
        network_carrier,
        user_locale,
        user_currency,
        location,
        itinerary_id,
        link_type
    )
}
