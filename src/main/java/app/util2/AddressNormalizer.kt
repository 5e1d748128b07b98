/*
 * Three lookup tables keyed by trimmed, lower-cased input feed two paths. normalizeCountry maps to
 * a full name, while normalizeUsState and normalizeCanadianProvince share toCode, which maps a
 * name to its code or accepts a code already given. Matching is exact after trimming and
 * lower-casing, so misspellings and extra inner spaces fall through unchanged.
 */
package app.util2

import java.util.Locale

/**
 * Brings address parts entered in the profile into the forms carrier booking pages expect:
 * country names in full ("US" -> "United States"), US states and Canadian provinces as their
 * two-letter postal codes ("Texas" -> "TX", "british columbia" -> "BC"). Values it does not know
 * are returned trimmed but otherwise unchanged.
 */
object AddressNormalizer {

    /**
     * Keys are lower case; values are the full names returned. An unlisted code such as "fr" comes
     * back as typed.
     */
    private val countries = mapOf(
        "us" to "United States", "usa" to "United States", "u.s." to "United States",
        "u.s.a." to "United States", "united states" to "United States",
        "united states of america" to "United States", "america" to "United States",
        "ca" to "Canada", "can" to "Canada", "canada" to "Canada",
        "mx" to "Mexico", "mex" to "Mexico", "mexico" to "Mexico", "méxico" to "Mexico",
        "gb" to "United Kingdom", "uk" to "United Kingdom", "united kingdom" to "United Kingdom",
        "great britain" to "United Kingdom"
    )

    /**
     * Exact keys keep "washington" at WA while "washington dc" gives DC; territories share this
     * table with the states.
     */
    private val usStates = mapOf(
        "alabama" to "AL", "alaska" to "AK", "arizona" to "AZ", "arkansas" to "AR",
        "california" to "CA", "colorado" to "CO", "connecticut" to "CT", "delaware" to "DE",
        "district of columbia" to "DC", "washington dc" to "DC", "washington d.c." to "DC",
        "florida" to "FL", "georgia" to "GA", "hawaii" to "HI", "idaho" to "ID",
        "illinois" to "IL", "indiana" to "IN", "iowa" to "IA", "kansas" to "KS",
        "kentucky" to "KY", "louisiana" to "LA", "maine" to "ME", "maryland" to "MD",
        "massachusetts" to "MA", "michigan" to "MI", "minnesota" to "MN", "mississippi" to "MS",
        "missouri" to "MO", "montana" to "MT", "nebraska" to "NE", "nevada" to "NV",
        "new hampshire" to "NH", "new jersey" to "NJ", "new mexico" to "NM", "new york" to "NY",
        "north carolina" to "NC", "north dakota" to "ND", "ohio" to "OH", "oklahoma" to "OK",
        "oregon" to "OR", "pennsylvania" to "PA", "rhode island" to "RI",
        "south carolina" to "SC", "south dakota" to "SD", "tennessee" to "TN", "texas" to "TX",
        "utah" to "UT", "vermont" to "VT", "virginia" to "VA", "washington" to "WA",
        "west virginia" to "WV", "wisconsin" to "WI", "wyoming" to "WY",
        "american samoa" to "AS", "guam" to "GU", "northern mariana islands" to "MP",
        "puerto rico" to "PR", "united states minor outlying islands" to "UM",
        "virgin islands" to "VI", "u.s. virgin islands" to "VI"
    )

    /**
     * Accented and plain spellings both appear, so "Québec" and "quebec" each give QC.
     */
    private val canadianProvinces = mapOf(
        "alberta" to "AB", "british columbia" to "BC", "manitoba" to "MB",
        "new brunswick" to "NB", "newfoundland and labrador" to "NL", "newfoundland" to "NL",
        "nova scotia" to "NS", "northwest territories" to "NT", "nunavut" to "NU",
        "ontario" to "ON", "prince edward island" to "PE", "quebec" to "QC", "québec" to "QC",
        "saskatchewan" to "SK", "yukon" to "YT", "yukon territory" to "YT"
    )

    fun normalizeCountry(country: String): String {
        // Trimmed first; lower-casing uses Locale.ROOT so the lookup does not depend on the device
        // language. Unknown values return trimmed with their case kept: " France " gives "France".
        val value = country.trim()
        return countries[value.lowercase(Locale.ROOT)] ?: value
    }

    fun normalizeUsState(state: String): String = toCode(state, usStates)

    fun normalizeCanadianProvince(province: String): String = toCode(province, canadianProvinces)

    private fun toCode(name: String, codes: Map<String, String>): String {
        val value = name.trim()
        // A full name wins first: " Texas " gives "TX".
        codes[value.lowercase(Locale.ROOT)]?.let { return it }
        val upper = value.uppercase(Locale.ROOT)
        // Otherwise a code already given is accepted in any case: "on" gives "ON", while "Ont." is
        // not a code and returns unchanged.
        return if (codes.containsValue(upper)) upper else value
    }
}
