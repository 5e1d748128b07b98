/*
 * Drives the profile screens through ServerTest's helpers to cover two account flows. The first is
 * password reset reached from a failed login. The second is logging out with the confirmation
 * dialog. The reset test moves from the login's error state through local and server-side e-mail
 * checks to a reset code recorded for the account. The logout test checks local effects: the rows
 * shown and the stored provider. It then polls the test server until the signed-in token is
 * rejected and a new token is cached.
 */
package com.dalratro.dalratro.profile

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.account.AccountManager
import app.cache.AuthCache
import app.epoxy.models.ViewIds
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.TestBackend.idle
import com.dalratro.dalratro.profile.ui.*
import org.junit.Assert.*
import org.junit.*
import org.robolectric.shadows.ShadowDialog
import prefs.PreferencesProvider
import java.net.HttpURLConnection
import java.net.URL

/** Password reset from the login screen, and log out from the profile screen. */
class AccountTest : ServerTest() {

    @Test
    fun forgottenPasswordFromTheLoginErrorSendsAResetCode() {
        val profile = openProfileFromLauncher()
        clickRow(profile.get(), "Log in")
        val login = next(profile.get(), LoginActivity::class.java).get()
        type(login, ViewIds.emailInputLayout, "alice@example.com")
        type(login, ViewIds.passwordInputLayout, "not-her-pass")
        // A wrong password makes the login fail and reveals the forgot-password button.
        click(login, ViewIds.loginButton)
        val forgot = login.findViewById<View>(ViewIds.forgotPasswordButton)
        TestBackend.waitUntil { forgot.visibility == View.VISIBLE }
        forgot.performClick()
        // Tapping forgot-password finishes the login screen as the reset screen starts.
        assertTrue(login.isFinishing)
        val reset = next(login, PasswordResetActivity::class.java).get()
        // The e-mail already typed is carried into the reset form.
        assertEquals("alice@example.com", field(reset, ViewIds.emailInputLayout))

        type(reset, ViewIds.emailInputLayout, "alice.example.com")
        click(reset, ViewIds.sendButton)
        // A malformed address is rejected at once, without waiting for the server.
        assertEquals("Please enter a valid e-mail address", error(reset, ViewIds.emailInputLayout))
        type(reset, ViewIds.emailInputLayout, "nobody@example.com")
        click(reset, ViewIds.sendButton)
        val notFound = reset.getString(R.string.password_reset_account_not_found)
        // An unknown address is checked by the server, so its error arrives later and is polled
        // for.
        TestBackend.waitUntil { error(reset, ViewIds.emailInputLayout) == notFound }

        type(reset, ViewIds.emailInputLayout, "alice@example.com")
        click(reset, ViewIds.sendButton)
        val sent = reset.findViewById<View>(ViewIds.emailSentLayout)
        // Success swaps the reset form for the e-mail-sent layout.
        TestBackend.waitUntil { sent.visibility == View.VISIBLE }
        assertEquals(View.GONE, reset.findViewById<View>(ViewIds.resetFormLayout).visibility)
        assertNotNull(CognitoUserPool.lastResetCode("alice@example.com"))
    }

    @Test
    fun logOutAsksFirstThenSignsOutEverywhereAndClearsTheAccount() {
        val shown = logInWithEmail(openProfileFromLauncher(), "alice@example.com", "alice-pass")
        // The signed-in token is kept to show later that the server no longer accepts it.
        val signedInToken = AuthCache.getToken()

        clickRow(shown, "Log out")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The negative button cancels, and the Log out row remains.
        idle()
        assertTrue(texts(shown).contains("Log out"))

        clickRow(shown, "Log out")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button signs out, and the profile falls back to the Sign up row.
        TestBackend.waitUntil { texts(shown).contains("Sign up") }
        assertFalse(texts(shown).contains("alice@example.com"))
        // A default of -1 means a missing key fails the assertion; the provider must be stored as
        // NOT_SET.
        assertEquals(AccountManager.Provider.NOT_SET.ordinal,
            PreferencesProvider.getPreferences(shown, "Dalratro_account").getInt("account_provider", -1))
        // Cognito global sign-out, then POST logout.json ends the signed-in session on the server.
        TestBackend.waitUntil { CognitoUserPool.RECORDED.contains("signOut alice@example.com") }
        // The old signed-in token gets 401 from userinfo once the server session has ended.
        TestBackend.waitUntil { status(signedInToken) == 401 }
        // A new non-empty token, different from the signed-in one, shows that a fresh session
        // replaced it.
        TestBackend.waitUntil { AuthCache.getToken().isNotEmpty() && AuthCache.getToken() != signedInToken }
    }

    private fun status(token: String): Int {
        // Asks userinfo with the token in X-TOKEN and returns the HTTP status. The connection is
        // disconnected even if reading the status throws.
        val c = URL(server.wapiBaseUrl() + "userinfo").openConnection() as HttpURLConnection
        c.setRequestProperty("X-TOKEN", token)
        return try { c.responseCode } finally { c.disconnect() }
    }
}
