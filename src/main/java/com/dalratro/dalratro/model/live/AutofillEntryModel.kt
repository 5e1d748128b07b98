/*
 * Describes one autofill entry as a selector, a publish string and a value map, each nullable.
 */
package com.dalratro.dalratro.model.live

import java.io.Serializable

data class AutofillEntryModel(val selector: String?,
                               val publish: String?,
                               val value_map: Map<String, String>?) : Serializable
