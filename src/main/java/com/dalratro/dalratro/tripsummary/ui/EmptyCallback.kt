/*
 * An AuthHandler that ignores sign-out, failure and success alike, for callers that need none of
 * them.
 */
package com.dalratro.dalratro.tripsummary.ui

import app.callback.AuthHandler

class EmptyCallback internal constructor() : AuthHandler {
    override fun onSignOut() {
    }

    override fun onFailure(e: Exception) {
    }

    override fun onSuccess() {
    }
}
