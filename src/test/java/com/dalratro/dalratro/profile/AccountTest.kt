package com.dalratro.dalratro.profile

import android.content.DialogInterface
import android.view.View
import app.account.AccountManager
import app.cache.AuthCache
import app.epoxy.models.ViewIds
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.profile.ProfileNav.click
import com.dalratro.dalratro.profile.ProfileNav.clickRow
import com.dalratro.dalratro.profile.ProfileNav.error
import com.dalratro.dalratro.profile.ProfileNav.texts
import com.dalratro.dalratro.profile.ProfileNav.type
import com.dalratro.dalratro.profile.ui.LoginActivity
import com.dalratro.dalratro.profile.ui.PasswordResetActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import prefs.PreferencesProvider
import stubs.server.ApiServer
import java.net.HttpURLConnection
import java.net.URL

/** Issue 10, jobs 4 and 5: password reset from the login screen, and log out from the profile screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class AccountTest {
    private lateinit var server: ApiServer

    @Before fun setUp() { server = TestBackend.start() }

    @After fun tearDown() = server.stop()

    @Test
    fun forgottenPasswordFromTheLoginErrorSendsAResetCode() {
        ProfileNav.cognitoAccount("alice@example.com", "alice-pass")
        val profile = ProfileNav.openProfileFromLauncher()
        clickRow(profile.get(), "Log in")
        val login = ProfileNav.next(profile.get(), LoginActivity::class.java).get()
        type(login, ViewIds.emailInputLayout, "alice@example.com")
        type(login, ViewIds.passwordInputLayout, "not-her-pass")
        click(login, ViewIds.loginButton)
        val forgot = login.findViewById<View>(ViewIds.forgotPasswordButton)
        TestBackend.waitUntil { forgot.visibility == View.VISIBLE }
        forgot.performClick()
        assertTrue(login.isFinishing)
        val reset = ProfileNav.next(login, PasswordResetActivity::class.java).get()
        assertEquals("alice@example.com", reset.findViewById<com.dalratro.dalratro.common.layout.CustomTextInputLayout>(ViewIds.emailInputLayout).editText!!.text.toString())

        type(reset, ViewIds.emailInputLayout, "alice.example.com")
        click(reset, ViewIds.sendButton)
        assertEquals("Please enter a valid e-mail address", error(reset, ViewIds.emailInputLayout))

        type(reset, ViewIds.emailInputLayout, "nobody@example.com")
        click(reset, ViewIds.sendButton)
        TestBackend.waitUntil { error(reset, ViewIds.emailInputLayout) != "Please enter a valid e-mail address" }
        assertEquals(reset.getString(com.dalratro.dalratro.R.string.password_reset_account_not_found), error(reset, ViewIds.emailInputLayout))

        type(reset, ViewIds.emailInputLayout, "alice@example.com")
        click(reset, ViewIds.sendButton)
        val sent = reset.findViewById<View>(ViewIds.emailSentLayout)
        TestBackend.waitUntil { sent.visibility == View.VISIBLE }
        assertEquals(View.GONE, reset.findViewById<View>(ViewIds.resetFormLayout).visibility)
        assertNotNull(CognitoUserPool.lastResetCode("alice@example.com"))
    }

    @Test
    fun logOutAsksFirstThenSignsOutEverywhereAndClearsTheAccount() {
        val profile = ProfileNav.openProfileFromLauncher()
        var shown = ProfileNav.logInWithEmail(profile, "alice@example.com", "alice-pass")
        val signedInToken = AuthCache.getToken()

        clickRow(shown, "Log out")
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ProfileNav.idle()
        assertTrue(texts(shown).contains("Log out"))

        clickRow(shown, "Log out")
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestBackend.waitUntil { texts(shown).contains("Sign up") }
        assertFalse(texts(shown).contains("alice@example.com"))
        assertEquals(AccountManager.Provider.NOT_SET.ordinal,
            PreferencesProvider.getPreferences(shown, "Dalratro_account").getInt("account_provider", -1))
        // Cognito global sign-out, then POST logout.json ends the signed-in session on the server.
        TestBackend.waitUntil { CognitoUserPool.RECORDED.contains("signOut alice@example.com") }
        TestBackend.waitUntil { status("userinfo", signedInToken) == 401 }
        TestBackend.waitUntil { AuthCache.getToken().isNotEmpty() && AuthCache.getToken() != signedInToken }
    }

    private fun status(path: String, token: String): Int {
        val c = URL(server.wapiBaseUrl() + path).openConnection() as HttpURLConnection
        c.setRequestProperty("X-TOKEN", token)
        return try { c.responseCode } finally { c.disconnect() }
    }
}
