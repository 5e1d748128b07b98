package com.dalratro.dalratro.profile

import android.app.Activity
import android.view.View
import android.widget.TextView
import app.epoxy.models.ViewIds
import applesignin.AppleSignInStandIn
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.profile.ProfileNav.click
import com.dalratro.dalratro.profile.ProfileNav.clickRow
import com.dalratro.dalratro.profile.ProfileNav.error
import com.dalratro.dalratro.profile.ProfileNav.texts
import com.dalratro.dalratro.profile.ProfileNav.type
import com.dalratro.dalratro.profile.ui.LoginActivity
import com.dalratro.dalratro.profile.ui.PasswordResetActivity
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignInApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.ApiServer

/** Issue 10, jobs 1 and 2: log in from the profile screen with e-mail, Facebook, Google, Apple. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class LoginTest {
    private lateinit var server: ApiServer

    @Before fun setUp() {
        server = TestBackend.start()
        LoginManager.clear(); GoogleSignInApi.Local.clear(); AppleSignInStandIn.clear()
    }

    @After fun tearDown() = server.stop()

    private fun openLogin(): Pair<org.robolectric.android.controller.ActivityController<com.dalratro.dalratro.profile.ui.ProfileActivity>, LoginActivity> {
        val profile = ProfileNav.openProfileFromLauncher()
        clickRow(profile.get(), "Log in")
        return profile to ProfileNav.next(profile.get(), LoginActivity::class.java).get()
    }

    @Test
    fun emailLoginValidatesRejectsAWrongPasswordThenSignsInAndTheProfileShowsTheUser() {
        ProfileNav.cognitoAccount("alice@example.com", "alice-pass")
        val (profile, login) = openLogin()
        assertEquals(View.VISIBLE, login.findViewById<View>(ViewIds.closeButton).visibility)

        click(login, ViewIds.loginButton)
        assertEquals("This field is required", error(login, ViewIds.emailInputLayout))
        type(login, ViewIds.emailInputLayout, "alice@")
        click(login, ViewIds.loginButton)
        assertEquals("Please enter a valid e-mail address", error(login, ViewIds.emailInputLayout))
        type(login, ViewIds.emailInputLayout, " alice@example.com ")
        type(login, ViewIds.passwordInputLayout, "abc")
        click(login, ViewIds.loginButton)
        assertNull(error(login, ViewIds.emailInputLayout))
        assertEquals("Use at least 6 characters.", error(login, ViewIds.passwordInputLayout))

        type(login, ViewIds.passwordInputLayout, "wrong-pass")
        click(login, ViewIds.loginButton)
        val errorText = login.findViewById<TextView>(ViewIds.errorText)
        TestBackend.waitUntil { errorText.visibility == View.VISIBLE }
        assertEquals("The e-mail or password is not correct.", errorText.text.toString())
        assertEquals(View.VISIBLE, login.findViewById<View>(ViewIds.forgotPasswordButton).visibility)
        assertEquals(View.VISIBLE, login.findViewById<View>(ViewIds.loginButton).visibility)

        type(login, ViewIds.passwordInputLayout, "alice-pass")
        click(login, ViewIds.loginButton)
        TestBackend.waitUntil { login.isFinishing }

        val shown = ProfileNav.comeBack(profile)
        TestBackend.waitUntil { texts(shown).contains("Log out") && texts(shown).contains("1250 points") }
        assertTrue(texts(shown).containsAll(listOf("alice@example.com", "Name", "Billing info", "Password")))
        assertFalse(texts(shown).contains("Sign up"))
    }

    @Test
    fun facebookLogin() {
        LoginManager.addAccount("bob@example.com", "Bob", "Chen")
        val (profile, login) = openLogin()
        click(login, ViewIds.facebookLoginButton)
        val request = shadowOf(login).nextStartedActivityForResult
        assertEquals(LoginManager.ACTION_LOGIN, request.intent.action)
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, LoginManager.resultFor("bob@example.com"))
        TestBackend.waitUntil { login.isFinishing }
        val shown = ProfileNav.comeBack(profile)
        TestBackend.waitUntil { texts(shown).contains("Log out") }
        assertTrue(texts(shown).toString(), texts(shown).containsAll(listOf("bob@example.com", "Bob Chen", "Billing info")))
        assertFalse(texts(shown).contains("Password"))
    }

    @Test
    fun googleLogin() {
        GoogleSignInApi.Local.addAccount("bob@example.com", "Bob", "Chen")
        val (profile, login) = openLogin()
        click(login, ViewIds.googleLoginButton)
        val request = shadowOf(login).nextStartedActivityForResult
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, request.intent.action)
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, GoogleSignInApi.Local.resultFor("bob@example.com"))
        TestBackend.waitUntil { login.isFinishing }
        val shown = ProfileNav.comeBack(profile)
        TestBackend.waitUntil { texts(shown).contains("Log out") }
        assertTrue(texts(shown).toString(), texts(shown).containsAll(listOf("bob@example.com", "Bob Chen", "Billing info")))
    }

    @Test
    fun appleLogin() {
        AppleSignInStandIn.addAccount("dora@example.com", "Dora", "Ito")
        AppleSignInStandIn.choose("dora@example.com")
        val (profile, login) = openLogin()
        click(login, ViewIds.appleLoginButton)
        TestBackend.waitUntil { login.isFinishing }
        val shown = ProfileNav.comeBack(profile)
        TestBackend.waitUntil { texts(shown).contains("Log out") }
        assertTrue(texts(shown).toString(), texts(shown).containsAll(listOf("dora@example.com", "Dora Ito", "Billing info")))
    }
}
