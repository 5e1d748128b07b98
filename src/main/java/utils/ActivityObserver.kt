/*
 * Attaches itself at construction to the given owner's lifecycle, logs resume and pause under the
 * owner's simple class name, and detaches on destroy.
 */
package utils

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.util2.AppLogger

/**
 * Logs the lifecycle of the screen it is created for; it registers itself on construction and
 * removes itself when the screen is destroyed.
 */
class ActivityObserver(private val owner: LifecycleOwner) : DefaultLifecycleObserver {
    /**
     * Read once at construction, so every log line names the same class.
     */
    private val name = owner.javaClass.simpleName

    init {
        owner.lifecycle.addObserver(this)
    }

    override fun onResume(owner: LifecycleOwner) {
        AppLogger.log(TAG, "$name resumed")
    }

    override fun onPause(owner: LifecycleOwner) {
        AppLogger.log(TAG, "$name paused")
    }

    override fun onDestroy(owner: LifecycleOwner) {
        owner.lifecycle.removeObserver(this)
    }

    companion object {
        private const val TAG = "ActivityObserver"
    }
}
