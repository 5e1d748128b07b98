/*
 * Carries the user, device, network and location details sent with an identify event, and can be
 * passed through Java serialization. The three device fields are vals whose defaults are read from
 * android.os.Build when the object is built, so callers supply only the user and network values.
 * For example, with Build.VERSION.RELEASE "13", os_name becomes "Android 13".
 */
package com.dalratro.dalratro.api.model.events

import android.os.Build
import java.io.Serializable

/**
 * Only source, sp_domain_id, sp_network_id, device_id, user_locale, user_currency and location are
 * required. Every nullable field defaults to null. Java serialization also writes location, a
 * LocationModel that is itself Serializable.
 */
data class IdentifyEventRequestBody (
    var source: String,
    var first_name: String? = null,
    var last_name: String? = null,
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
    var location: LocationModel

): Serializable {
    // Device type, manufacturer and OS name are taken from the running device.
    constructor(
        source: String,
        first_name: String?,
        last_name: String?,
        cognito_identity_id: String?,
        sp_domain_id: String,
        sp_network_id: String,
        email: String?,
        device_token: String?,
        device_id: String,
        network_carrier: String?,
        user_locale: String,
        user_currency: String,
        location: LocationModel
    ) : this(
        source,
        first_name,
        last_name,
        cognito_identity_id,
        sp_domain_id,
        sp_network_id,
        email,
        device_token,
        device_id,
        "android",
        Build.MANUFACTURER,
        "Android " + Build.VERSION.RELEASE,
        network_carrier,
        user_locale,
        user_currency,
        location
    )
}
