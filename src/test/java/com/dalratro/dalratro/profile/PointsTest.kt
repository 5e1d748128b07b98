package com.dalratro.dalratro.profile

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.profile.ProfileNav.clickRow
import com.dalratro.dalratro.profile.ProfileNav.texts
import com.dalratro.dalratro.profile.ui.RedeemActivity
import com.dalratro.dalratro.profile.ui.ReferralsPointsActivity
import com.google.android.material.snackbar.Snackbar
import io.intercom.android.sdk.Intercom
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import prefs.PreferencesProvider
import stubs.server.ApiServer

/** Issue 12: the points screen, redeem, and the developer setting's fake points. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class PointsTest {
    private lateinit var server: ApiServer

    @Before fun setUp() { server = TestBackend.start() }

    @After fun tearDown() = server.stop()

    /** Alice logs in and taps her points row; returns the points screen it opens. */
    private fun openPoints(points: String): ReferralsPointsActivity {
        val profile = ProfileNav.openProfileFromLauncher()
        val shown = ProfileNav.logInWithEmail(profile, "alice@example.com", "alice-pass")
        TestBackend.waitUntil { texts(shown).contains(points) }
        clickRow(shown, points)
        return ProfileNav.next(shown, ReferralsPointsActivity::class.java).get()
    }

    @Test
    fun pointsScreenShowsTheRingRewardsAndReferralLink() {
        val points = openPoints("1250 points")
        val link = "https://127.0.0.1:${server.port()}/r/ALICE25"
        val shown = texts(points)
        assertTrue(shown.toString(), shown.containsAll(listOf("My points", "1250", "of 2000 points", "Rewards", "Free trip",
            "up to $10.00", "1000 points", "750 more points to your next reward", "up to $20.00", "2000 points",
            "Earn more points", link, "Invite friends")))

        // The ring's info button slides in the pending-points panel.
        val panel = points.findViewById<View>(R.id.PointsPendingLayout)
        assertEquals(View.GONE, panel.visibility)
        points.findViewById<View>(R.id.button).performClick()
        assertEquals(View.VISIBLE, panel.visibility)

        clickRow(points, "Invite friends")
        val chooser = shadowOf(points).nextStartedActivity
        assertEquals(link, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        clickRow(points, link)
        assertEquals(link, (points.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString())

        // The next reward is out of reach; the reached one opens redeem.
        clickRow(points, "2000 points")
        assertNull(shadowOf(points).nextStartedActivity)
        clickRow(points, "1000 points")
        val redeem = ProfileNav.next(points, RedeemActivity::class.java)
        assertEquals(1000, redeem.get().intent.getIntExtra("pointsToRedeem", 0))
    }

    @Test
    fun redeemListsTheCreditAndStepsAndContactOpensTheMessenger() {
        val points = openPoints("1250 points")
        clickRow(points, "1000 points")
        val redeem = ProfileNav.next(points, RedeemActivity::class.java).get()
        val shown = texts(redeem)
        assertTrue(shown.toString(), shown.containsAll(listOf("Redeem $10.00 in travel credit", "1)", "Book a trip worth up to $10.00.",
            "2)", "Send us your booking confirmation with the e-mail of your account, using the contact button below, within 7 days of booking.",
            "3)", "•")))
        Intercom.RECORDED.clear()
        redeem.findViewById<View>(R.id.contactButton).performClick()
        assertTrue(Intercom.RECORDED.toString(), Intercom.RECORDED.any { it.startsWith("updateUser") && it.contains("alice@example.com") })
        assertEquals("displayMessenger", Intercom.RECORDED.last())
    }

    @Test
    fun fakePointsFromTheDeveloperSettingsReplaceTheServersPoints() {
        PreferencesProvider.getPreferences(RuntimeEnvironment.getApplication(), "Dalratro_speakeasy").edit()
            .putBoolean("enable_fake_points", true).putInt("available_fake_points", 3500).putInt("pending_fake_points", 200)
            .commit()
        val points = openPoints("3500 points")
        assertTrue(texts(points).containsAll(listOf("3500", "200 pending", "of 4000 points", "1000 points", "2000 points",
            "3000 points", "500 more points to your next reward", "4000 points")))
        clickRow(points, "3000 points")
        val redeem = ProfileNav.next(points, RedeemActivity::class.java).get()
        assertTrue(texts(redeem).contains("Redeem $30.00 in travel credit"))
    }

    @Test
    fun freeTripsComeOnePerThousandPointsAndTheNextRewardIsTheNextThousand() {
        val app = RuntimeEnvironment.getApplication()
        fun screen(available: Int): List<String> {
            val intent = Intent(app, ReferralsPointsActivity::class.java)
                .putExtra("availablePoints", available).putExtra("pendingPoints", 0)
            return texts(ProfileNav.follow<ReferralsPointsActivity>(intent).get())
        }
        val none = screen(999)
        assertEquals(listOf("1000 points"), none.filter { it.endsWith("0 points") && !it.startsWith("of") })
        assertTrue(none.contains("1 more points to your next reward"))
        val one = screen(1000)
        assertEquals(listOf("1000 points", "2000 points"), one.filter { it.endsWith("0 points") && !it.startsWith("of") })
        assertTrue(one.contains("1000 more points to your next reward"))
        val five = screen(5999)
        assertEquals((1..6).map { "${it}000 points" }, five.filter { it.endsWith("0 points") && !it.startsWith("of") })
        assertTrue(five.contains("up to $50.00"))
    }
}
