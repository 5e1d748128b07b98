/*
 * Checks the profile list as a signed-out user sees it, the rows that leave the app, an invite
 * link that routes into the profile screen, and the refusal of taps made while another window
 * covers the screen. Rows are found by their exact visible text and clicked through the shared
 * helpers. Every started activity is read once from the shadow's queue, so each check consumes the
 * intent it inspects. The invite test keeps its controller so that, after login, it can bring the
 * same profile back and watch its banner.
 */
package com.dalratro.dalratro.profile

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import app.epoxy.models.ViewIds
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.TestBackend.idle
import com.dalratro.dalratro.profile.ui.*
import org.junit.Assert.*
import org.junit.*
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** The profile list, its links, the referral banner and the covered-window guard. */
class ProfileScreenTest : ServerTest() {

    @Test
    fun signedOutListOffersLogInSettingsAndLegalLinks() {
        val profile = openProfileFromLauncher().get()
        assertEquals(listOf("Log in", "Sign up", "My points", "0 points", "Currency", "$", "Contact us", "FAQ",
            "Rate the app", "Legal", "Terms & Conditions", "Privacy Policy", "v2.9.0 (193)"),
            texts(profile.findViewById<View>(R.id.recyclerView)).filter { !it.startsWith("Log in to") })

        // Points need an account: the row explains that instead of opening the points screen.
        clickRow(profile, "My points")
        // The dialog is the AndroidX kind, so it is fetched through the generic latest-dialog
        // lookup and read from its message view.
        val info = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(profile.getString(R.string.referrals_profile_points_message),
            info.findViewById<TextView>(android.R.id.message)!!.text.toString())
        info.dismiss()
        // Nothing was queued, which confirms the points screen did not open for a signed-out user.
        assertNull(shadowOf(profile).nextStartedActivity)

        clickRow(profile, "Legal")
        // Legal opens inside the app in a web view, while the links below leave the app as view
        // intents.
        val legal = next(profile, SimpleWebViewActivity::class.java).get()
        assertTrue(texts(legal).contains("Legal"))
        assertEquals("https://www.travel.example/legal", shadowOf(legal.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        for ((row, url) in listOf("FAQ" to "https://www.travel.example/faq",
                "Terms & Conditions" to "https://www.travel.example/terms",
                "Privacy Policy" to "https://www.travel.example/privacy",
                "Rate the app" to "market://details?id=" + profile.packageName)) {
            // Each click queues one intent and reading it removes it, so every pass checks only
            // its own row's intent.
            clickRow(profile, row)
            val view = shadowOf(profile).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(Uri.parse(url), view.data)
        }
    }

    @Test
    fun inviteLinkAsksToLogInThenShowsTheReferralBannerWithItsActions() {
        val app = RuntimeEnvironment.getApplication()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.travel.example/invite/")).setPackage(app.packageName)
        // Confirms that the manifest routes the invite link to the profile screen before the
        // screen is started with that intent.
        assertEquals(ProfileActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, link).setup()
        idle()
        val banner = profile.get().findViewById<View>(ViewIds.REFERRALS_BANNER_LAYOUT)
        // The banner stays hidden until a signed-in user's referral data arrives.
        assertEquals(View.GONE, banner.visibility)

        // Not signed in: the invite opens the login screen.
        val login = next(profile.get(), LoginActivity::class.java).get()
        type(login, ViewIds.emailInputLayout, "alice@example.com")
        type(login, ViewIds.passwordInputLayout, "alice-pass")
        click(login, ViewIds.loginButton)
        TestBackend.waitUntil { login.isFinishing }
        val shown = comeBack(profile)
        val share = "https://127.0.0.1:${server.port()}/r/ALICE25"
        // Both conditions are polled together because the banner becomes visible and receives the
        // server-built link asynchronously.
        TestBackend.waitUntil { banner.visibility == View.VISIBLE && texts(banner).contains(share) }
        // The expected line is the string resource formatted with the two credit amounts, so it
        // follows the resource's template.
        assertTrue(texts(banner).contains(shown.getString(R.string.referrals_og_landing_page_item_2, "$20.00", "$4.00")))

        shown.findViewById<View>(ViewIds.REFERRALS_BANNER_LINK_LAYOUT).performClick()
        val clip = (shown.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(share, clip.getItemAt(0).text.toString())
        shown.findViewById<View>(ViewIds.REFERRALS_BANNER_SHARE_LABEL).performClick()
        val chooser = shadowOf(shown).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(share, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        shown.findViewById<View>(ViewIds.REFERRALS_BANNER_TC_LABEL).performClick()
        assertEquals(Uri.parse("https://www.travel.example/referral-terms"), shadowOf(shown).nextStartedActivity.data)

        // Back closes the banner first, and the screen stays.
        shown.onBackPressed()
        // Back only hides the banner here; the activity keeps running.
        assertEquals(View.GONE, banner.visibility)
        assertFalse(shown.isFinishing)
    }

    @Test
    fun aTapThroughACoveringWindowIsRefusedWithAWarning() {
        val profile = openProfileFromLauncher().get()
        val now = SystemClock.uptimeMillis()
        val props = arrayOf(MotionEvent.PointerProperties().apply { id = 0 })
        val coords = arrayOf(MotionEvent.PointerCoords())
        // A down event flagged as passing through an obscuring window reaches the activity through
        // dispatchTouchEvent; clickRow below uses performClick, which dispatches no touch of its
        // own.
        profile.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, props, coords,
            0, 0, 1f, 1f, 0, 0, 0, MotionEvent.FLAG_WINDOW_IS_OBSCURED))
        clickRow(profile, "Log in")
        // The tap is refused: no login screen starts, and the overlay warning dialog is shown
        // instead.
        assertNull(shadowOf(profile).nextStartedActivity)
        val warning = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(profile.getString(R.string.security_warning_overlay_title), shadowOf(warning).title.toString())
    }
}
