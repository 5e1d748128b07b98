/*
 * Callbacks a provider reports: token restored, restore failed, or signed out.
 */
package app.callback

interface AuthHandler {
    fun onSignOut()
    fun onFailure(exception: Exception)
    fun onSuccess()
}
