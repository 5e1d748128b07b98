/*
 * Station row whose isEnabled is read from selected each time, so both always agree.
 */
package app.filters

import java.io.Serializable

/**
 * One station row of the station filter screen; selected means trips from or to it are kept.
 */
data class LocationFilter(
    val id: String,
    val name: String,
    var selected: Boolean
) : Serializable {

    val isEnabled: Boolean
        get() = selected
}
