/*
 * Every method has a no-op default, so implementers override only what they need. The reporting
 * entry points forward to several alias methods.
 */
package callbacks

/**
 * Outcome of a session refresh or sign-in step. ClientApiManager reports through onSuccess,
 * onError, onUnauthorized and onEmailNotVerified; screens override the names that fit them, so
 * each report also reaches those names.
 */
interface AuthCallback {

    fun onStart() {}

    fun onFinish() {}

    /** The session is ready. */
    fun onSuccess() {
        // On every success all three aliases run, in this order, so a screen that overrides more
        // than one receives each call.
        onAccountReady()
        onRefreshSuccess()
        onSignedIn()
    }

    fun onAccountReady() {}

    fun onRefreshSuccess() {}

    fun onRefreshStarted() {}

    fun onRefreshCancelled() {}

    fun onSignedIn() {}

    fun onSignedOut() {}

    /** The session could not be set up; [message] is shown to the user. */
    fun onError(message: String) {
        // All three error aliases receive the same message, so a screen overriding two of them
        // shows or handles the error twice.
        onFailure(message)
        onRefreshError(message)
        showError(message)
    }

    fun onFailure(message: String) {}

    fun onRefreshError(message: String) {}

    fun showError(message: String) {}

    fun onFailed() {}

    fun onDismissed() {}

    fun onUnauthorized() {}

    fun onEmailNotVerified() {
        onEmailCheck()
    }

    fun onEmailCheck() {}

    fun trackLogin() {}

    fun resetFlow() {}
}
