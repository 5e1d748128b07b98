/*
 * Keeps the last country and state list together with the URL it was loaded from. Lookups by
 * country name or id scan that list from the start and return the first match. setLocalityData
 * replaces both values only when both are non-null, and isCurrentLocalityUrl lets a caller skip
 * reloading when the URL is unchanged. Before any data is set, the lookups return empty lists,
 * null, an empty string or false, depending on the method.
 */
package app.cache

import com.dalratro.dalratro.model.booking.OptionsModel
import com.dalratro.dalratro.model.locality.CountriesModel
import com.dalratro.dalratro.model.locality.LocalityResponseModel
import app.util2.AppLogger

object LocalityManager {
    //=============================================================================================
    // Private properties
    //=============================================================================================
    private var localityData: LocalityResponseModel? = null
    private var localityUrl: String? = null
    private val TAG: String = javaClass.simpleName
    //=============================================================================================
    // Public functions
    //=============================================================================================
    fun getCountries(): ArrayList<CountriesModel>? {
        return if (localityData != null && localityData?.countries != null) {
            localityData!!.countries
        } else null
    }

    /**
     * Returns "" rather than null when there is no data or no country has that name.
     */
    fun getCountryId(countryName: String): String? {
        if (localityData != null) {
            for (country in localityData!!.countries) {
                if (countryName == country.name) {
                    // When two countries share a name, the id of the first one in the list is
                    // returned.
                    return country.id
                }
            }
        }
        return ""
    }

    fun getCountryName(countryId: String): String? {
        if (localityData != null) {
            for (country in localityData!!.countries) {
                if (countryId == country.id) {
                    return country.name
                }
            }
        }
        return null
    }

    /**
     * With no data this returns an empty list, not null.
     */
    fun getCountryNames(): ArrayList<String>? {
        if (localityData == null) {
            return ArrayList()
        }
        val countryNames = ArrayList<String>()
        for (country in localityData!!.countries) {
            countryNames.add(country.name)
        }
        return countryNames
    }

    /**
     * The loop destructures each OptionsModel: the first component is compared with stateId, and
     * the second is returned as the name.
     */
    fun getStateName(stateId: String, countryName: String): String? {
        for ((first, second) in getStates(countryName)) {
            if (stateId == first) {
                return second
            }
        }
        return null
    }

    fun getStates(countryName: String): ArrayList<OptionsModel> {
        if (localityData != null) {
            for (countries in localityData!!.countries) {
                if (countryName == countries.name) {
                    return if (countries.states != null) {
                        // Returns a new list, so a caller that changes it does not alter the
                        // cached states.
                        ArrayList(countries.states)
                    } else ArrayList()
                }
            }
        }
        return ArrayList()
    }

    /**
     * True whenever a states list exists for the country, even an empty one; an unknown country
     * gives false.
     */
    fun hasStates(countryName: String): Boolean {
        if (localityData != null) {
            for (country in localityData!!.countries) {
                if (countryName == country.name) {
                    return country.states != null
                }
            }
        }
        return false
    }

    fun isCurrentLocalityUrl(url: String): Boolean {
        // True only when data is loaded, its country list is present and it came from exactly this
        // URL.
        return localityData != null && getCountries() != null && localityUrl == url
    }

    fun setLocalityData(locality: LocalityResponseModel?, url: String?) {
        // If either argument is null, the previous data and URL are kept and only a log line is
        // written.
        if (locality != null && url != null) {
            localityData = locality
            localityUrl = url
        } else {
            AppLogger.log(TAG, "locality data is null")
        }
    }
}
