package com.dalratro.dalratro.profile

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.account.CognitoPoolProvider
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler
import com.amazonaws.services.cognitoidentityprovider.model.SignUpResult
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.common.layout.CustomTextInputLayout
import com.dalratro.dalratro.profile.ui.ProfileActivity
import com.dalratro.dalratro.search.ui.SearchActivityKt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Navigation the profile tests share: the launcher's drawer, real intents, texts on screen. */
object ProfileNav {

    /** Starts the launcher and taps the drawer's Profile item; returns the profile screen it opens. */
    fun openProfileFromLauncher(): ActivityController<ProfileActivity> {
        val launcher = Robolectric.buildActivity(SearchActivityKt::class.java).setup().get()
        idle()
        launcher.findViewById<ViewGroup>(R.id.navdrawer_items_list).getChildAt(2).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        return next(launcher, ProfileActivity::class.java)
    }

    /** Starts the activity an intent fired by the app names, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> follow(intent: Intent): ActivityController<T> {
        val cls = Class.forName(intent.component!!.className) as Class<T>
        val controller = Robolectric.buildActivity(cls, intent).setup()
        idle()
        return controller
    }

    /** The next activity [from] started, which must be of class [cls]. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): ActivityController<T> {
        val intent = shadowOf(from).nextStartedActivity
        assertNotNull("nothing started from ${from.javaClass.simpleName}", intent)
        assertEquals(cls.name, intent.component?.className)
        return follow(intent)
    }

    /** The screen below comes back to the front (onRestart, onStart, onResume). */
    fun <T : Activity> comeBack(c: ActivityController<T>): T {
        c.pause().stop().restart().resume()
        idle()
        return c.get()
    }

    /** Visible texts under [root], in order. */
    fun texts(root: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    fun texts(a: Activity) = texts(a.window.decorView)

    /** The visible view under [root] showing exactly [text]. */
    fun viewWithText(root: View, text: String): View {
        var found: View? = null
        fun walk(v: View) {
            if (found != null || v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.toString() == text) { found = v; return }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return found ?: throw AssertionError("no view shows \"$text\"; texts: ${texts(root)}")
    }

    /** Clicks the row (the clickable view around a text) showing [text]. */
    fun clickRow(a: Activity, text: String) {
        var v: View? = viewWithText(a.window.decorView, text)
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        (v ?: throw AssertionError("\"$text\" is not clickable")).performClick()
        idle()
    }

    fun click(a: Activity, id: Int) {
        a.findViewById<View>(id).performClick()
        idle()
    }

    fun type(a: Activity, layoutId: Int, text: String) {
        a.findViewById<CustomTextInputLayout>(layoutId).editText!!.setText(text)
    }

    fun error(a: Activity, layoutId: Int): String? =
        a.findViewById<CustomTextInputLayout>(layoutId).let { if (it.isErrorEnabled) it.error?.toString() else null }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Logs in with an e-mail account through the profile screen's Log in row; returns the profile shown after. */
    fun logInWithEmail(profile: ActivityController<ProfileActivity>, email: String, password: String): ProfileActivity {
        cognitoAccount(email, password)
        clickRow(profile.get(), "Log in")
        val login = next(profile.get(), com.dalratro.dalratro.profile.ui.LoginActivity::class.java).get()
        type(login, app.epoxy.models.ViewIds.emailInputLayout, email)
        type(login, app.epoxy.models.ViewIds.passwordInputLayout, password)
        click(login, app.epoxy.models.ViewIds.loginButton)
        TestBackend.waitUntil { login.isFinishing }
        val shown = comeBack(profile)
        TestBackend.waitUntil { texts(shown).contains("Log out") }
        return shown
    }

    /** An e-mail account that already exists in the Cognito user pool (signed up earlier). */
    fun cognitoAccount(email: String, password: String, first: String? = null, last: String? = null) {
        val attributes = CognitoUserAttributes()
        attributes.addAttribute("email", email)
        first?.let { attributes.addAttribute("given_name", it) }
        last?.let { attributes.addAttribute("family_name", it) }
        var done = false
        CognitoPoolProvider.userPool().signUpInBackground(email, password, attributes, null, object : SignUpHandler {
            override fun onSuccess(user: CognitoUser?, result: SignUpResult?) { done = true }
            override fun onFailure(e: Exception?) { done = true } // already there from an earlier test
        })
        TestBackend.waitUntil { done }
    }
}
