package com.dalratro.dalratro.profile

import android.app.Activity
import android.view.View
import android.widget.TextView
import app.epoxy.models.ViewIds
import com.appsflyer.AppsFlyerLib
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.profile.ProfileNav.click
import com.dalratro.dalratro.profile.ProfileNav.clickRow
import com.dalratro.dalratro.profile.ProfileNav.error
import com.dalratro.dalratro.profile.ProfileNav.texts
import com.dalratro.dalratro.profile.ProfileNav.type
import com.dalratro.dalratro.profile.ui.BillingInfoActivity
import com.dalratro.dalratro.profile.ui.LoginActivity
import com.dalratro.dalratro.profile.ui.SignUpActivity
import com.dalratro.dalratro.profile.ui.SignUpActivity2
import com.dalratro.dalratro.profile.ui.SimpleWebViewActivity
import com.dalratro.dalratro.search.ui.SearchActivityKt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import prefs.PreferencesProvider
import stubs.server.ApiServer
import java.time.Duration

/** Issue 10, job 3: sign up in two steps, and the sign-up prompt of the first launch. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class SignUpTest {
    private lateinit var server: ApiServer

    @Before fun setUp() { server = TestBackend.start() }

    @After fun tearDown() = server.stop()

    @Test
    fun signUpProbesForAnExistingAccountThenCreatesTheAccountWithNamesAndBillingInfo() {
        ProfileNav.cognitoAccount("alice@example.com", "alice-pass")
        val profile = ProfileNav.openProfileFromLauncher()
        clickRow(profile.get(), "Sign up")
        val signUp = ProfileNav.next(profile.get(), SignUpActivity::class.java)
        val step1 = signUp.get()

        // Step 1 first tries the address: an existing account gets the "log in" message.
        type(step1, ViewIds.emailInputLayout, "alice@example.com")
        type(step1, ViewIds.passwordInputLayout, "alice-pass")
        click(step1, ViewIds.loginButton)
        val accountError = step1.findViewById<TextView>(ViewIds.accountErrorText)
        TestBackend.waitUntil { accountError.visibility == View.VISIBLE }
        assertEquals("An account with this e-mail already exists. Log in", accountError.text.toString())

        // A free address goes on to step 2.
        type(step1, ViewIds.emailInputLayout, "erin@example.com")
        type(step1, ViewIds.passwordInputLayout, "erin-pass")
        click(step1, ViewIds.loginButton)
        TestBackend.waitUntil { shadowOf(step1).peekNextStartedActivityForResult() != null }
        val request = shadowOf(step1).nextStartedActivityForResult
        val step2 = ProfileNav.follow<SignUpActivity2>(request.intent).get()

        click(step2, R.id.signup_button)
        assertEquals("This field is required", error(step2, R.id.firstNameTextLayout))
        type(step2, R.id.firstNameTextLayout, "Erin")
        type(step2, R.id.lastNameTextLayout, "Example")
        click(step2, R.id.signup_button)
        TestBackend.waitUntil { step2.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(step2).resultCode)

        // Signed in, the new user is asked for billing info (with a skip action).
        val billing = ProfileNav.next(step2, BillingInfoActivity::class.java).get()
        assertNotNull(billing.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar_actionbar).menu.findItem(R.id.action_skip))
        type(billing, ViewIds.streetInput, "1 Main St")
        type(billing, ViewIds.cityInput, "Springfield")
        click(billing, ViewIds.saveButton)
        TestBackend.waitUntil { billing.isFinishing }
        shadowOf(step1).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertTrue(step1.isFinishing)

        val shown = ProfileNav.comeBack(profile)
        TestBackend.waitUntil { texts(shown).contains("Log out") }
        assertTrue(texts(shown).toString(),
            texts(shown).containsAll(listOf("erin@example.com", "Erin Example", "1 Main St", "Password")))
    }

    @Test
    fun stepTwoLinksOpenTheirOwnPagesAndAnExistingAddressOffersLogIn() {
        ProfileNav.cognitoAccount("alice@example.com", "alice-pass")
        val intent = android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), SignUpActivity2::class.java)
            .putExtra("email", "alice@example.com").putExtra("password", "alice-pass")
        val step2 = ProfileNav.follow<SignUpActivity2>(intent).get()
        click(step2, R.id.terms_textview)
        val terms = shadowOf(step2).nextStartedActivity
        assertEquals("https://www.travel.example/terms", terms.getStringExtra("url"))
        click(step2, R.id.privacy_textview)
        assertEquals("https://www.travel.example/privacy", shadowOf(step2).nextStartedActivity.getStringExtra("url"))

        type(step2, R.id.firstNameTextLayout, "Alice")
        click(step2, R.id.signup_button)
        assertEquals("This field is required", error(step2, R.id.lastNameTextLayout))
        type(step2, R.id.lastNameTextLayout, "Walker")
        click(step2, R.id.signup_button)
        val login = step2.findViewById<TextView>(R.id.login_button)
        TestBackend.waitUntil { login.visibility == View.VISIBLE }
        assertEquals("An account with this e-mail already exists. Log in", login.text.toString())
        login.performClick()
        ProfileNav.next(step2, LoginActivity::class.java)
    }

    @Test
    fun firstLaunchShowsTheSignUpPromptOnceAndSkipClosesIt() {
        val launcher = Robolectric.buildActivity(SearchActivityKt::class.java).setup().get()
        val account = PreferencesProvider.getPreferences(launcher, "Dalratro_account")
        // The ping names the "accounts" capability, which turns accounts on.
        TestBackend.waitUntil { account.getBoolean("account_enabled", false) }
        // AppsFlyer's answer for an organic first install (the stand-in SDK sends none by itself).
        val organic = mutableMapOf<String, Any>("af_status" to "Organic", "is_first_launch" to true)
        AppsFlyerLib.getInstance().conversionListener.onConversionDataSuccess(organic)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2600))
        val prompt = ProfileNav.next(launcher, SignUpActivity::class.java).get()
        assertEquals(View.VISIBLE, prompt.findViewById<View>(ViewIds.skipButton).visibility)
        assertEquals(View.INVISIBLE, prompt.findViewById<View>(ViewIds.closeButton).visibility)
        click(prompt, ViewIds.skipButton)
        assertTrue(prompt.isFinishing)

        AppsFlyerLib.getInstance().conversionListener.onConversionDataSuccess(organic)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2600))
        assertNull(shadowOf(launcher).nextStartedActivity)
    }
}
