/*
 * Builds a request body from ordered form fields.
 */
package net

import java.net.URLEncoder
import java.util.LinkedHashMap

/**
 * Encodes form fields as application/x-www-form-urlencoded text, keeping the map's order:
 * {a=1, b=x y} gives "a=1&b=x+y". A null value is sent as an empty value.
 */
object FormEncoder {
    @JvmStatic
    fun encode(fields: LinkedHashMap<String, String>): String {
        // URLEncoder turns spaces into + and escapes & and =, so keys and values cannot break the
        // pairs apart. An empty map gives "".
        return fields.entries.joinToString("&") { (key, value) ->
            URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value ?: "", "UTF-8")
        }
    }
}
