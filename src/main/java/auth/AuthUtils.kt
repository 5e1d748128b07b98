/*
 * Helpers for sign-in and booking: a readable message for a failed sign-in, and handing the
 * current account, or null, to the booking form's field factory.
 */
package auth

import android.content.Context
import app.account.AccountManager
import app.trips.FieldViewFactory

object AuthUtils {
    /** A readable message for a sign-in failure: its message, else the exception's name. */
    fun errorMessage(e: Exception): String =
        e.localizedMessage?.takeIf { it.isNotEmpty() } ?: e.javaClass.simpleName

    /**
     * Sets the account the booking form's fields consult (a signed-in user's contact details are
     * not sent for identification); null means the form is filled anonymously.
     */
    fun setUp(accountManager: AccountManager?, context: Context) {
        FieldViewFactory.setBookingSession(accountManager)
    }
}
