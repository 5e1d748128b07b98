/*
 * Gives each test a running replacement API server and an app pointed at it, plus helpers that run
 * Robolectric's main looper. start resets process-wide singletons, then calls restart to start a
 * server and rewrite the endpoint preferences, then wipes auth and sync data. restart can also be
 * called alone to swap the server within a test. idle and waitUntil are how tests let posted and
 * delayed main-thread work run.
 */
package com.dalratro.dalratro

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import app.account.CognitoPoolProvider
import app.cache.AuthCache
import com.dalratro.dalratro.mytrips.room.BookingRoomDatabase
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import prefs.PreferencesProvider
import stubs.server.ApiServer

/**
 * Starts the replacement API server on a free loopback port and points the app at it through its
 * own developer setting, as a developer would in the settings screen: the "dev_local" environment
 * plus custom wapi, tix and static-files endpoints naming the server's port. Each start begins
 * without the process-wide state an earlier test's app left behind (in one process there is one app).
 */
object TestBackend {

    /** The environment index of R.string.client_api_url_dev_local. */
    const val DEV_LOCAL = 6

    /**
     * Order matters: singletons are dropped first, then the server and endpoints are set up, then
     * stored sessions are cleared.
     */
    fun start(port: Int = Integer.getInteger("stubs.server.port", 0)): ApiServer {
        resetProcessState()
        val server = restart(port)
        // Sessions and local profile data of an earlier test (these are process-wide) are gone with
        // its server: each test starts as a fresh install.
        AuthCache.clear()
        CognitoPoolProvider.initialize(RuntimeEnvironment.getApplication(), true)
        CognitoPoolProvider.getSyncManager().wipeData()
        return server
    }

    /**
     * A new server for the app as it is now (within a test, once the one it had has stopped), on
     * [port] (0: a free one; 8080 is the dev_local environment's own, where its ticket base points).
     */
    fun restart(port: Int = Integer.getInteger("stubs.server.port", 0)): ApiServer {
        val server = ApiServer.start(port)
        val app = RuntimeEnvironment.getApplication() as DalratroApplication
        // commit writes synchronously, so the settings are stored before configureEndpoints runs.
        PreferencesProvider.getPreferences(app, "Dalratro_speakeasy").edit()
                .putInt("clientapi_env", DEV_LOCAL)
                .putString("wapi_custom_endpoint", server.wapiBaseUrl())
                .putString("tix_custom_endpoint", server.tixBaseUrl())
                .putString("static_custom_endpoint", server.staticBaseUrl())
                .commit()
        app.clientAPIManager.configureEndpoints()
        return server
    }

    /** Drops the Room database and the view-model factory, which outlive an app in this process. */
    fun resetProcessState() {
        // The private static singleton fields are reached by reflection; the open database is
        // closed before its field is nulled.
        val room = BookingRoomDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (room.get(null) as BookingRoomDatabase?)?.close()
        room.set(null, null)
        // Nulled so that a factory made for an earlier app instance is not reused by the next one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Runs the main looper's tasks due now. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs the main looper (and its delayed tasks, 100 ms at a time) until [condition] holds, so
     * work that the app does on background threads against the server can post its results back.
     * Fails after [timeoutMillis], naming [what] it waited for.
     */
    fun waitUntil(timeoutMillis: Long = 60_000, what: String = "condition", condition: () -> Boolean) {
        // The deadline is wall-clock time, while each round advances looper time by 100 ms, so app
        // time can run ahead of the timeout.
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Checked after every round, including the round that crosses the deadline, before the
            // timeout is raised.
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what ($timeoutMillis ms)")
            // The short real sleep lets background threads finish their work and post it before
            // the next round.
            Thread.sleep(20)
        }
    }
}

/** Each test with a new replacement server ([TestBackend.start]), stopped after it. */
abstract class WithServer {
    /**
     * Set in startServer before each test; reading it earlier throws.
     */
    lateinit var server: ApiServer
    /**
     * Looked up on each access, since each test gets its own application instance.
     */
    val app get() = RuntimeEnvironment.getApplication() as DalratroApplication

    @Before
    fun startServer() {
        server = TestBackend.start()
    }

    @After
    fun stopServer() = server.stop()
}
