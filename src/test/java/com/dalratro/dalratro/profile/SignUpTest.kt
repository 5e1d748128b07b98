/*
 * Covers two-step sign-up and the prompt shown on a first launch. Step one takes an address and
 * password and checks the address with the server: a taken address shows an inline log-in message,
 * while a free one starts step two for a result. Step two asks for names, creates and signs in the
 * account, then opens billing info with a Skip action; step one finishes once that result is
 * handed back to it. The first-launch prompt appears after the server's ping enables accounts and
 * an install-attribution callback reports an organic first launch.
 */
package com.dalratro.dalratro.profile

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.epoxy.models.ViewIds
import com.appsflyer.AppsFlyerLib
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.profile.ui.*
import com.dalratro.dalratro.profile.ui.SignUpActivity2
import com.dalratro.dalratro.search.ui.SearchActivityKt
import org.junit.Assert.*
import org.junit.*
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prefs.PreferencesProvider
import java.time.Duration

/** Sign up in two steps, and the sign-up prompt of the first launch. */
class SignUpTest : ServerTest() {

    /**
     * Created once per test, on first use.
     */
    private val profile by lazy { openProfileFromLauncher() }

    private fun openSignUp(): SignUpActivity {
        clickRow(profile.get(), "Sign up")
        return next(profile.get(), SignUpActivity::class.java).get()
    }

    private fun probe(step1: SignUpActivity, email: String, password: String) {
        type(step1, ViewIds.emailInputLayout, email)
        type(step1, ViewIds.passwordInputLayout, password)
        // Step one's continue button shares the login button's id.
        click(step1, ViewIds.loginButton)
    }

    @Test
    fun signUpProbesForAnExistingAccountThenCreatesTheAccountWithNamesAndBillingInfo() {
        val step1 = openSignUp()
        // Step 1 first tries the address: an existing account gets the "log in" message.
        probe(step1, "alice@example.com", "alice-pass")
        val accountError = step1.findViewById<TextView>(ViewIds.accountErrorText)
        // The address check is a server round trip, so the message is awaited.
        TestBackend.waitUntil { accountError.visibility == View.VISIBLE }
        assertEquals("An account with this e-mail already exists. Log in", accountError.text.toString())

        // A free address goes on to step 2.
        probe(step1, "erin@example.com", "erin-pass")
        // Peeking leaves the request queued; the next line takes it and keeps its intent for
        // delivering the result below.
        TestBackend.waitUntil { shadowOf(step1).peekNextStartedActivityForResult() != null }
        val request = shadowOf(step1).nextStartedActivityForResult
        val step2 = follow<SignUpActivity2>(request.intent).get()
        click(step2, R.id.signup_button)
        // An empty first name is caught on the form before any request is sent.
        assertEquals("This field is required", error(step2, R.id.firstNameTextLayout))
        type(step2, R.id.firstNameTextLayout, "Erin")
        type(step2, R.id.lastNameTextLayout, "Example")
        click(step2, R.id.signup_button)
        TestBackend.waitUntil { step2.isFinishing }
        // Step two ends with RESULT_OK once the account is created and signed in.
        assertEquals(Activity.RESULT_OK, shadowOf(step2).resultCode)

        // Signed in, the new user is asked for billing info, which may be skipped.
        val billing = next(step2, BillingInfoActivity::class.java).get()
        assertNotNull(billing.findViewById<Toolbar>(R.id.toolbar_actionbar).menu.findItem(R.id.action_skip))
        type(billing, ViewIds.streetInput, "1 Main St")
        click(billing, ViewIds.saveButton)
        TestBackend.waitUntil { billing.isFinishing }
        // The result is not routed back by itself here, so it is delivered to step one by hand,
        // and step one finishes on RESULT_OK.
        shadowOf(step1).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertTrue(step1.isFinishing)

        val shown = comeBack(profile)
        TestBackend.waitUntil { texts(shown).contains("Log out") }
        // The profile shows the new account's address, full name and billing street, plus a
        // Password row.
        assertTrue(texts(shown).toString(),
            texts(shown).containsAll(listOf("erin@example.com", "Erin Example", "1 Main St", "Password")))
    }

    @Test
    fun stepTwoLinksOpenTheirOwnPagesAndATakenAddressOffersLogIn() {
        // Started directly with step one's extras, skipping the address check, so a taken address
        // reaches account creation.
        val intent = Intent(RuntimeEnvironment.getApplication(), SignUpActivity2::class.java)
            .putExtra("email", "alice@example.com").putExtra("password", "alice-pass")
        val step2 = follow<SignUpActivity2>(intent).get()
        click(step2, R.id.terms_textview)
        // Terms and privacy each open a screen that carries its page in the url extra.
        assertEquals("https://www.travel.example/terms", shadowOf(step2).nextStartedActivity.getStringExtra("url"))
        click(step2, R.id.privacy_textview)
        assertEquals("https://www.travel.example/privacy", shadowOf(step2).nextStartedActivity.getStringExtra("url"))

        type(step2, R.id.firstNameTextLayout, "Alice")
        click(step2, R.id.signup_button)
        // With the first name typed, the empty last name is flagged next.
        assertEquals("This field is required", error(step2, R.id.lastNameTextLayout))
        type(step2, R.id.lastNameTextLayout, "Walker")
        click(step2, R.id.signup_button)
        val login = step2.findViewById<TextView>(R.id.login_button)
        // Creating an account for a taken address fails asynchronously and reveals the log-in
        // link.
        TestBackend.waitUntil { login.visibility == View.VISIBLE }
        assertEquals("An account with this e-mail already exists. Log in", login.text.toString())
        login.performClick()
        // next asserts that a login screen was started.
        next(step2, LoginActivity::class.java)
    }

    @Test
    fun firstLaunchShowsTheSignUpPromptOnceAndSkipClosesIt() {
        val launcher = Robolectric.buildActivity(SearchActivityKt::class.java).setup().get()
        val account = PreferencesProvider.getPreferences(launcher, "Dalratro_account")
        // The ping names the "accounts" capability, which turns accounts on.
        TestBackend.waitUntil { account.getBoolean("account_enabled", false) }
        // AppsFlyer's answer for an organic first install (the stand-in SDK sends none by itself).
        val organic = mutableMapOf<String, Any>("af_status" to "Organic", "is_first_launch" to true)
        // Calls the listener the app registered with the SDK, delivering the attribution answer
        // directly.
        AppsFlyerLib.getInstance().conversionListener.onConversionDataSuccess(organic)
        // The prompt starts after a delay, and 2600 ms of looper time lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600))
        val prompt = next(launcher, SignUpActivity::class.java).get()
        assertEquals(View.VISIBLE, prompt.findViewById<View>(ViewIds.skipButton).visibility)
        // On the first-launch prompt the user can skip; the close button stays hidden but keeps
        // its space.
        assertEquals(View.INVISIBLE, prompt.findViewById<View>(ViewIds.closeButton).visibility)
        click(prompt, ViewIds.skipButton)
        assertTrue(prompt.isFinishing)

        AppsFlyerLib.getInstance().conversionListener.onConversionDataSuccess(organic)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600))
        // The same answer a second time starts nothing, so the prompt is shown only once.
        assertNull(shadowOf(launcher).nextStartedActivity)
    }
}
