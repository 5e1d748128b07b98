/*
 * An AuthHandler whose success, failure and sign-out callbacks all do nothing.
 */
package com.dalratro.dalratro.profile.ui

import app.callback.AuthHandler

class EmptySyncListener : AuthHandler {
    override fun onSuccess() {}
    override fun onFailure(exception: Exception) {}
    override fun onSignOut() {}
}
