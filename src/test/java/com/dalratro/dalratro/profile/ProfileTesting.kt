/*
 * Shared helpers for the profile tests: they start screens as the system would, read the texts a
 * screen shows, click rows by that text, fill fields, and create and log in accounts. Navigation
 * always goes through the shadow's queue of started intents. next pops one intent, checks its
 * class and hands it to follow, which builds and sets up that activity. comeBack replays the
 * lifecycle of a screen returning to the front. Every action ends with idle, so main-looper work
 * it posted has run before the caller asserts.
 */
package com.dalratro.dalratro.profile

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.account.CognitoPoolProvider
import app.epoxy.models.ViewIds
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler
import com.amazonaws.services.cognitoidentityprovider.model.SignUpResult
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.TestBackend.idle
import com.dalratro.dalratro.WithServer
import com.dalratro.dalratro.common.layout.CustomTextInputLayout
import com.dalratro.dalratro.profile.ui.*
import com.dalratro.dalratro.search.ui.SearchActivityKt
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The replacement server around each test; a tall screen, so whole lists are laid out. The
 * sign-in stand-ins keep their users in memory for the whole run: each test starts as a fresh
 * install, with no saved session and no local profile dataset.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
abstract class ServerTest : WithServer()

/** Starts the launcher and taps the drawer's Profile item; returns the profile screen it opens. */
fun openProfileFromLauncher(): ActivityController<ProfileActivity> {
    val launcher = Robolectric.buildActivity(SearchActivityKt::class.java).setup().get()
    idle()
    /**
     * The Profile item is the third entry of the drawer list.
     */
    launcher.findViewById<ViewGroup>(R.id.navdrawer_items_list).getChildAt(2).performClick()
    /**
     * Advances the main looper clock by 300 ms, so work the click posted with a delay up to that
     * long runs before the started intent is read.
     */
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    return next(launcher, ProfileActivity::class.java)
}

/** Starts the activity an intent fired by the app names, as the system would. */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> follow(intent: Intent): ActivityController<T> =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().also { idle() }

/** The next activity [from] started, which must be of class [cls]. */
fun <T : Activity> next(from: Activity, cls: Class<T>): ActivityController<T> {
    // Reading the intent removes it from the queue, so a second call sees the one after it.
    val intent = shadowOf(from).nextStartedActivity
    assertNotNull("nothing started from ${from.javaClass.simpleName}", intent)
    assertEquals(cls.name, intent.component?.className)
    return follow(intent)
}

/** The screen below comes back to the front (onRestart, onStart, onResume). */
fun <T : Activity> comeBack(c: ActivityController<T>): T {
    // Walks the activity through the states the system gives a screen that another screen covered
    // and then closed.
    c.pause().stop().restart().resume()
    idle()
    return c.get()
}

/** The visible text views under [root], in order. */
fun textViews(root: View): List<TextView> = when {
    // A hidden view hides its whole subtree, so none of its texts count.
    root.visibility != View.VISIBLE -> emptyList()
    // Blank texts, such as empty labels, are skipped.
    root is TextView -> if (root.text.isNotBlank()) listOf(root) else emptyList()
    // Children are visited depth first in index order, so the result follows the layout order.
    root is ViewGroup -> (0 until root.childCount).flatMap { textViews(root.getChildAt(it)) }
    else -> emptyList()
}

fun texts(root: View) = textViews(root).map { it.text.toString() }

fun texts(a: Activity) = texts(a.window.decorView)

/** Clicks the row (the nearest clickable view around a text) showing exactly [text]. */
fun clickRow(a: Activity, text: String) {
    var v: View? = textViews(a.window.decorView).firstOrNull { it.text.toString() == text }
        ?: throw AssertionError("no view shows \"$text\"; texts: ${texts(a)}")
    // Climbs from the text view to the first ancestor with a click listener; if none has one, v
    // ends as null and the !! below throws.
    while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
    v!!.performClick()
    idle()
}

fun click(a: Activity, id: Int) {
    a.findViewById<View>(id).performClick()
    idle()
}

fun type(a: Activity, layoutId: Int, text: String) =
    a.findViewById<CustomTextInputLayout>(layoutId).editText!!.setText(text)

fun field(a: Activity, layoutId: Int) = a.findViewById<CustomTextInputLayout>(layoutId).editText!!.text.toString()

/** The error a text field shows, null when none. */
fun error(a: Activity, layoutId: Int): String? =
    a.findViewById<CustomTextInputLayout>(layoutId).let { if (it.isErrorEnabled) it.error?.toString() else null }

/** An e-mail account that already exists in the Cognito user pool (signed up before), not signed in here. */
fun cognitoAccount(email: String, password: String) {
    // Signs out any session the pool holds for the address, so the login that follows really goes
    // through the login screen.
    CognitoPoolProvider.userPool().getUser(email).signOut()
    val attributes = CognitoUserAttributes()
    attributes.addAttribute("email", email)
    // Set by either sign-up callback; waitUntil polls it, so the account exists by the time the
    // wait ends.
    var done = false
    CognitoPoolProvider.userPool().signUpInBackground(email, password, attributes, null, object : SignUpHandler {
        override fun onSuccess(user: CognitoUser?, result: SignUpResult?) { done = true }
        override fun onFailure(e: Exception?) { done = true } // there from an earlier test
    })
    TestBackend.waitUntil { done }
}

/** Logs in with an e-mail account through the profile screen's Log in row; returns the profile shown after. */
fun logInWithEmail(profile: ActivityController<ProfileActivity>, email: String, password: String): ProfileActivity {
    cognitoAccount(email, password)
    clickRow(profile.get(), "Log in")
    val login = next(profile.get(), LoginActivity::class.java).get()
    type(login, ViewIds.emailInputLayout, email)
    type(login, ViewIds.passwordInputLayout, password)
    click(login, ViewIds.loginButton)
    // The login screen finishes once sign-in succeeds; only then is the profile brought back.
    TestBackend.waitUntil { login.isFinishing }
    val shown = comeBack(profile)
    // The profile reloads after resuming, and the Log out row appears only once it sees the
    // session.
    TestBackend.waitUntil { texts(shown).contains("Log out") }
    return shown
}
