package app.filters

import java.io.Serializable

/**
 * One carrier row of the filter screen. code is the text shown in brackets after the name: the
 * number of filtered trips run by this carrier.
 */
data class Carrier(
    val id: String,
    var name: String,
    var code: String,
    var selected: Boolean
) : Serializable
