package com.dalratro.dalratro

import org.robolectric.RuntimeEnvironment
import prefs.PreferencesProvider
import stubs.server.ApiServer

/**
 * Starts the replacement API server on the port of the app's "dev_local" environment and picks
 * that environment in the app's developer setting, as a developer would in the settings screen.
 */
object TestBackend {

    /** The environment index and port of R.string.client_api_url_dev_local. */
    const val DEV_LOCAL = 6
    const val LOCAL_PORT = 8080

    fun start(): ApiServer {
        val server = ApiServer.start(LOCAL_PORT)
        val app = RuntimeEnvironment.getApplication() as DalratroApplication
        PreferencesProvider.getPreferences(app, "Dalratro_speakeasy").edit()
                .putInt("clientapi_env", DEV_LOCAL)
                .commit()
        app.clientAPIManager.configureEndpoints()
        return server
    }
}
