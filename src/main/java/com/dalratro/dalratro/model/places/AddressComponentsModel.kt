/*
 * One address component with long and short names plus type strings.
 */
package com.dalratro.dalratro.model.places

import java.io.Serializable

data class AddressComponentsModel(val long_name: String, val short_name: String, val types: List<String>): Serializable
