/*
 * Covers logging in from the profile screen with e-mail and with three social providers, using
 * ServerTest's helpers. Before each test the provider accounts are cleared, and each test adds the
 * account it signs in with. The e-mail test walks the form's validation, a rejected password, then
 * success. The Facebook and Google tests go through socialLogin, which answers the provider's
 * sign-in request with an activity result. The Apple test picks its account beforehand, so it
 * needs no result. profileAfter ends every test: the login closes and the profile shows the
 * signed-in rows.
 */
package com.dalratro.dalratro.profile

import android.app.Activity
import android.view.View
import android.widget.TextView
import app.epoxy.models.ViewIds
import applesignin.AppleSignInStandIn
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.profile.ui.*
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignInApi
import org.junit.Assert.*
import org.junit.*
import org.robolectric.Shadows.shadowOf

/** Log in from the profile screen with e-mail, Facebook, Google, Apple. */
class LoginTest : ServerTest() {

    /**
     * Clears the accounts each provider holds, so none carries over from another test.
     */
    @Before fun forgetAccounts() {
        LoginManager.clear(); GoogleSignInApi.Local.clear(); AppleSignInStandIn.clear()
    }

    /**
     * JUnit makes a new instance per test, so the profile opens once per test, on first use, after
     * the accounts are cleared.
     */
    private val profile by lazy { openProfileFromLauncher() }

    private fun openLogin(): LoginActivity {
        clickRow(profile.get(), "Log in")
        return next(profile.get(), LoginActivity::class.java).get()
    }

    /** The login screen closed and the profile, back in front, shows the signed-in user. */
    private fun profileAfter(login: LoginActivity, vararg shown: String) {
        // Waits for the login to finish before bringing the profile back to the front.
        TestBackend.waitUntil { login.isFinishing }
        val p = comeBack(profile)
        // Log out appears only when signed in; the extra texts name the account and the rows its
        // login type shows.
        TestBackend.waitUntil { texts(p).contains("Log out") && texts(p).containsAll(shown.toList()) }
    }

    @Test
    fun emailLoginValidatesRejectsAWrongPasswordThenSignsIn() {
        val login = openLogin()
        click(login, ViewIds.loginButton)
        // An empty submit flags the e-mail as required.
        assertEquals("This field is required", error(login, ViewIds.emailInputLayout))
        type(login, ViewIds.emailInputLayout, "alice@")
        click(login, ViewIds.loginButton)
        assertEquals("Please enter a valid e-mail address", error(login, ViewIds.emailInputLayout))
        // The surrounding spaces raise no e-mail error below, so the address is accepted once
        // trimmed.
        type(login, ViewIds.emailInputLayout, " alice@example.com ")
        type(login, ViewIds.passwordInputLayout, "abc")
        click(login, ViewIds.loginButton)
        assertNull(error(login, ViewIds.emailInputLayout))
        // The password is checked for length before any request: 3 characters fail the 6-character
        // minimum.
        assertEquals("Use at least 6 characters.", error(login, ViewIds.passwordInputLayout))

        type(login, ViewIds.passwordInputLayout, "wrong-pass")
        click(login, ViewIds.loginButton)
        val errorText = login.findViewById<TextView>(ViewIds.errorText)
        // The wrong password is rejected by the server, so the error text is polled for.
        TestBackend.waitUntil { errorText.visibility == View.VISIBLE }
        assertEquals("The e-mail or password is not correct.", errorText.text.toString())
        // After the failure both forgot-password and login stay available for another try.
        assertEquals(View.VISIBLE, login.findViewById<View>(ViewIds.forgotPasswordButton).visibility)
        assertEquals(View.VISIBLE, login.findViewById<View>(ViewIds.loginButton).visibility)

        type(login, ViewIds.passwordInputLayout, "alice-pass")
        click(login, ViewIds.loginButton)
        // A successful e-mail login shows the points and the Password row.
        profileAfter(login, "alice@example.com", "1250 points", "Name", "Billing info", "Password")
        assertFalse(texts(profile.get()).contains("Sign up"))
    }

    /** Taps [button]; the sign-in screen it starts returns [result] (the account picked there). */
    private fun socialLogin(button: Int, action: String, result: android.content.Intent) {
        val login = openLogin()
        click(login, button)
        // The provider button must start an activity for a result with the provider's action.
        val request = shadowOf(login).nextStartedActivityForResult
        assertEquals(action, request.intent.action)
        // Delivers the picked account back to the login screen as the provider's answer.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, result)
        profileAfter(login, "bob@example.com", "Bob Chen", "Billing info")
        // Accounts signed in through a provider show no Password row.
        assertFalse(texts(profile.get()).contains("Password"))
    }

    @Test
    fun facebookLogin() {
        LoginManager.addAccount("bob@example.com", "Bob", "Chen")
        socialLogin(ViewIds.facebookLoginButton, LoginManager.ACTION_LOGIN, LoginManager.resultFor("bob@example.com"))
    }

    @Test
    fun googleLogin() {
        GoogleSignInApi.Local.addAccount("bob@example.com", "Bob", "Chen")
        socialLogin(ViewIds.googleLoginButton, GoogleSignInApi.ACTION_SIGN_IN, GoogleSignInApi.Local.resultFor("bob@example.com"))
    }

    @Test
    fun appleLogin() {
        AppleSignInStandIn.addAccount("dora@example.com", "Dora", "Ito")
        // The account is picked beforehand, so tapping the button completes the sign-in without an
        // activity result.
        AppleSignInStandIn.choose("dora@example.com")
        val login = openLogin()
        click(login, ViewIds.appleLoginButton)
        profileAfter(login, "dora@example.com", "Dora Ito", "Billing info")
    }
}
