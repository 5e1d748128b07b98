/*
 * Holds a price with optional named tax and fee amounts. It renders them as one JSONObject.
 * getJSON builds a nested object for taxes and one for fees, then puts both next to the price
 * under the keys "price", "taxes" and "fees".
 */
package com.dalratro.dalratro.model.psearch

import app.util2.AppLogger
import java.io.Serializable
import java.math.BigDecimal
import org.json.JSONException
import org.json.JSONObject

data class PriceModel(var price: BigDecimal,
                      val taxes: Map<String, BigDecimal>?,
                      val fees: Map<String, BigDecimal>?) : Serializable {

    /**
     * A null taxes or fees map gives an empty nested object, not a missing key. A JSONException on
     * any put is logged, and the work carries on, so the method always returns an object, possibly
     * incomplete.
     */
    fun getJSON(): JSONObject {
        val taxesJson = JSONObject()

        if (taxes != null) {
            for (entry in taxes.entries) {
                val key = entry.key
                val value = entry.value
                try {
                    taxesJson.put(key, value)
                } catch (e: JSONException) {
                    AppLogger.error("PriceModel", "Exception", e)
                }

            }
        }

        val feesJson = JSONObject()

        if (fees != null) {
            for (entry in fees.entries) {
                val key = entry.key
                val value = entry.value
                try {
                    feesJson.put(key, value)
                } catch (e: JSONException) {
                    AppLogger.error("PriceModel", "Exception", e)
                }

            }
        }

        val json = JSONObject()
        try {
            json.put("price", price)
            json.put("taxes", taxesJson)
            json.put("fees", feesJson)
        } catch (e: JSONException) {
            AppLogger.error("PriceModel", "Exception", e)
        }

        return json
    }
}
