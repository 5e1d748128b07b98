package com.dalratro.dalratro.profile

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.epoxy.models.ViewIds
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.profile.ProfileNav.clickRow
import com.dalratro.dalratro.profile.ProfileNav.texts
import com.dalratro.dalratro.profile.ui.LoginActivity
import com.dalratro.dalratro.profile.ui.ProfileActivity
import com.dalratro.dalratro.profile.ui.SimpleWebViewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubs.server.ApiServer

/** Issue 11, jobs 1, 7 and 8: the profile list, its links, the referral banner and the covered-window guard. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ProfileScreenTest {
    private lateinit var server: ApiServer

    @Before fun setUp() { server = TestBackend.start() }

    @After fun tearDown() = server.stop()

    @Test
    fun signedOutListOffersLogInSettingsAndLegalLinks() {
        val profile = ProfileNav.openProfileFromLauncher().get()
        assertEquals("Profile", profile.findViewById<TextView>(ViewIds.ACTION_BAR_CUSTOM_TITLE).text.toString())
        assertEquals(listOf("Log in", "Sign up", "My points", "0 points", "Currency", "$", "Contact us", "FAQ",
            "Rate the app", "Legal", "Terms & Conditions", "Privacy Policy", "v2.9.0 (193)"),
            texts(profile.findViewById(R.id.recyclerView)).filter { !it.startsWith("Log in to") })

        // Points need an account: the row explains that instead of opening the points screen.
        clickRow(profile, "My points")
        val info = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(profile.getString(R.string.referrals_profile_points_message),
            info.findViewById<TextView>(android.R.id.message)!!.text.toString())
        info.dismiss()

        clickRow(profile, "Legal")
        val legal = ProfileNav.next(profile, SimpleWebViewActivity::class.java).get()
        assertTrue(texts(legal).contains("Legal"))
        assertEquals("https://www.travel.example/legal", shadowOf(legal.findViewById<android.webkit.WebView>(R.id.webview)).lastLoadedUrl)

        for ((row, url) in listOf("FAQ" to "https://www.travel.example/faq",
                "Terms & Conditions" to "https://www.travel.example/terms",
                "Privacy Policy" to "https://www.travel.example/privacy")) {
            clickRow(profile, row)
            val tab = shadowOf(profile).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, tab.action)
            assertEquals(Uri.parse(url), tab.data)
        }
        clickRow(profile, "Rate the app")
        assertEquals(Uri.parse("market://details?id=" + profile.packageName), shadowOf(profile).nextStartedActivity.data)
    }

    @Test
    fun inviteLinkAsksToLogInThenShowsTheReferralBannerWithItsActions() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.travel.example/invite/"))
            .setPackage(RuntimeEnvironment.getApplication().packageName)
        val resolved = RuntimeEnvironment.getApplication().packageManager.resolveActivity(link, 0)!!
        assertEquals(ProfileActivity::class.java.name, resolved.activityInfo.name)
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, link).setup()
        ProfileNav.idle()
        val banner = profile.get().findViewById<View>(ViewIds.REFERRALS_BANNER_LAYOUT)
        assertEquals(View.GONE, banner.visibility)

        // Not signed in: the invite opens the login screen.
        val login = ProfileNav.next(profile.get(), LoginActivity::class.java).get()
        ProfileNav.cognitoAccount("alice@example.com", "alice-pass")
        ProfileNav.type(login, ViewIds.emailInputLayout, "alice@example.com")
        ProfileNav.type(login, ViewIds.passwordInputLayout, "alice-pass")
        ProfileNav.click(login, ViewIds.loginButton)
        TestBackend.waitUntil { login.isFinishing }
        val shown = ProfileNav.comeBack(profile)
        val share = "https://127.0.0.1:${server.port()}/r/ALICE25"
        TestBackend.waitUntil { banner.visibility == View.VISIBLE && texts(banner).contains(share) }
        assertTrue(texts(banner).contains(shown.getString(R.string.referrals_og_landing_page_item_2, "$20.00", "$4.00")))

        shown.findViewById<View>(ViewIds.REFERRALS_BANNER_LINK_LAYOUT).performClick()
        val clip = (shown.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(share, clip.getItemAt(0).text.toString())
        shown.findViewById<View>(ViewIds.REFERRALS_BANNER_SHARE_LABEL).performClick()
        val chooser = shadowOf(shown).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(share, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))
        shown.findViewById<View>(ViewIds.REFERRALS_BANNER_TC_LABEL).performClick()
        assertEquals(Uri.parse("https://www.travel.example/referral-terms"), shadowOf(shown).nextStartedActivity.data)

        // Back closes the banner first, and the screen stays.
        shown.onBackPressed()
        assertEquals(View.GONE, banner.visibility)
        assertTrue(!shown.isFinishing)
    }

    @Test
    fun aTapThroughACoveringWindowIsRefusedWithAWarning() {
        val profile = ProfileNav.openProfileFromLauncher().get()
        val now = SystemClock.uptimeMillis()
        val props = arrayOf(MotionEvent.PointerProperties().apply { id = 0 })
        val coords = arrayOf(MotionEvent.PointerCoords().apply { x = 10f; y = 10f })
        val covered = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1f, 1f, 0, 0, 0,
            MotionEvent.FLAG_WINDOW_IS_OBSCURED)
        profile.dispatchTouchEvent(covered)
        clickRow(profile, "Log in")
        assertNull(shadowOf(profile).nextStartedActivity)
        val warning = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(profile.getString(R.string.security_warning_overlay_title), shadowOf(warning).title.toString())
        warning.dismiss()

        // The next, uncovered tap goes through.
        profile.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        clickRow(profile, "Sign up")
        assertEquals(com.dalratro.dalratro.profile.ui.SignUpActivity::class.java.name,
            shadowOf(profile).nextStartedActivity.component!!.className)
    }
}
