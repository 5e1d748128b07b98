/*
 * Response envelope whose result is a two-level map, keyed by strings, ending in fare details;
 * error is nullable while result is not.
 */
package com.dalratro.dalratro.model.tripinfo

import com.dalratro.dalratro.model.errors.ResponseErrorModel
import com.dalratro.dalratro.model.meta.MetaModel
import java.io.Serializable
import java.util.HashMap

data class TripinfoResponseModel(
        val version: String,
        val error: ResponseErrorModel?,
        val result: HashMap<String, HashMap<String, FareInfoModel>>,
        val meta: MetaModel
): Serializable {
    companion object {
        /**
         * Two field names joined by a comma with no space, kept as one constant string.
         */
        const val FIELDS = "termsAndConditions,fareTitle"
    }
}
