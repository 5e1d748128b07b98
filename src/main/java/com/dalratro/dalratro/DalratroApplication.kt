/*
 * Holds process-wide state: the client API manager built at startup, cached multi-trip and stats
 * data, and the current search's places and dates. attachBaseContext installs MultiDex before
 * onCreate runs. onCreate resets the search and builds the feature flags, the API manager, app
 * init, analytics and the Cognito pool. It then moves three named preference files into the
 * preferences of the same name returned by PreferencesProvider.
 */
package com.dalratro.dalratro

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.multidex.MultiDex
import app.account.CognitoPoolProvider
import app.epoxy.models.AppInit
import app.util2.FeatureFlags
import prefs.PreferencesProvider
import prefs.SharedPreferencesMigrator
import clientapi.ClientApiManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.dalratro.dalratro.model.places.PlaceModel
import com.dalratro.dalratro.model.psearch.MultiTripModel
import com.dalratro.dalratro.model.psearch.StatsModel
import java.util.Calendar

class DalratroApplication : Application() {

    /* Singleton instances */
    lateinit var clientAPIManager: ClientApiManager
        private set

    var multiTrips: ArrayList<MultiTripModel>? = null
    var stats: HashMap<String, StatsModel>? = null

    /** Search Variables **/
    var originPlace: PlaceModel? = null
    var destinationPlace: PlaceModel? = null
    var departureDate: Calendar? = null
    var returnDate: Calendar? = null

    /**
     * Returns early below API 23 or when the old file has no entries. Otherwise it copies every
     * entry into the provider's preferences and then clears the old file, so on a later launch the
     * empty old file makes it return early. Here preferences and oldPreferences are the same
     * object.
     */
    private fun migrateSharedPreferences(preferencesName: String) {
        // Migration only runs on Marshmallow (API 23) and later
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }

        val oldPreferences = baseContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        val preferences = oldPreferences.takeUnless { it.all.isEmpty() } ?: return

        // Copy the old values into the new preferences, then clear the old ones
        PreferencesProvider
                .getPreferences(baseContext, preferencesName)
                .also { SharedPreferencesMigrator.copy(oldPreferences, it) }
                .also { SharedPreferencesMigrator.clear(preferences) }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    fun resetSearch() {
        originPlace = null
        destinationPlace = null
        // The departure date defaults to the current moment, while the other search fields start
        // unset.
        departureDate = Calendar.getInstance()
        returnDate = null
    }

    override fun onCreate() {
        super.onCreate()
        resetSearch()

        FeatureFlags(this).also {
            // clientAPIManager is lateinit and is assigned only here, so reading it before
            // onCreate throws.
            ClientApiManager(this).also { clientAPIManager = it }
            AppInit(this, it)
            FirebaseAnalytics.getInstance(this)
            CognitoPoolProvider.initialize(applicationContext, false)
        }

        listOf(
                "Dalratro_account",
                "Dalratro_autofill_settings",
                "Dalratro_passengerinfo_settings"
        ).forEach(this::migrateSharedPreferences)
    }
}
