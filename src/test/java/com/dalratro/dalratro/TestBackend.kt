package com.dalratro.dalratro

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import prefs.PreferencesProvider
import stubs.server.ApiServer

/**
 * Starts the replacement API server on a free loopback port and points the app at it through its
 * own developer setting, as a developer would in the settings screen: the "dev_local" environment
 * plus custom wapi, tix and static-files endpoints naming the server's port.
 */
object TestBackend {

    /** The environment index of R.string.client_api_url_dev_local. */
    const val DEV_LOCAL = 6

    fun start(): ApiServer {
        val server = ApiServer.start()
        val app = RuntimeEnvironment.getApplication() as DalratroApplication
        PreferencesProvider.getPreferences(app, "Dalratro_speakeasy").edit()
                .putInt("clientapi_env", DEV_LOCAL)
                .putString("wapi_custom_endpoint", server.wapiBaseUrl())
                .putString("tix_custom_endpoint", server.tixBaseUrl())
                .putString("static_custom_endpoint", server.staticBaseUrl())
                .commit()
        app.clientAPIManager.configureEndpoints()
        return server
    }

    /**
     * Runs the main looper (and its delayed tasks, 100 ms at a time) until [condition] holds, so
     * work that the app does on background threads against the server can post its results back.
     * Fails after [timeoutMillis], naming [what] it waited for.
     */
    fun waitUntil(timeoutMillis: Long = 60_000, what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what ($timeoutMillis ms)")
            Thread.sleep(20)
        }
    }
}
