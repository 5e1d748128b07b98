/*
 * Drives the points screen end to end: a logged-in user opens it from the profile's points row,
 * and the tests read its visible texts and follow the activities it starts into redeem. The
 * arithmetic seen here is one reward per thousand points, worth ten dollars each, with the ring
 * counting toward the next thousand above the balance. One test writes preferences before it opens
 * the screen, so those values must be in place first. Another starts the screen straight from an
 * intent carrying point extras, with no login.
 */
package com.dalratro.dalratro.profile

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.profile.ui.*
import io.intercom.android.sdk.Intercom
import org.junit.Assert.*
import org.junit.*
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prefs.PreferencesProvider

/** The points screen, redeem, and the developer setting's fake points. */
class PointsTest : ServerTest() {

    /** Alice logs in and taps her points row; returns the points screen it opens. */
    private fun openPoints(points: String): ReferralsPointsActivity {
        val shown = logInWithEmail(openProfileFromLauncher(), "alice@example.com", "alice-pass")
        // The profile loads the balance asynchronously, so the row is clicked only after its label
        // appears; clicking sooner would find no such text.
        TestBackend.waitUntil { texts(shown).contains(points) }
        clickRow(shown, points)
        return next(shown, ReferralsPointsActivity::class.java).get()
    }

    /**
     * Keeps the reward rows' point labels in screen order; the ring caption such as "of 2000
     * points" also ends in "0 points" and is dropped by the prefix check.
     */
    private fun pointLabels(texts: List<String>) = texts.filter { it.endsWith("0 points") && !it.startsWith("of") }

    @Test
    fun pointsScreenShowsTheRingRewardsAndReferralLinkAndRedeemsAReward() {
        val points = openPoints("1250 points")
        // The referral link carries the test server's port, so it is built at run time.
        val link = "https://127.0.0.1:${server.port()}/r/ALICE25"
        assertTrue(texts(points).toString(), texts(points).containsAll(listOf("My points", "1250", "of 2000 points",
            "Rewards", "Free trip", "up to $10.00", "1000 points", "750 more points to your next reward", "up to $20.00",
            "2000 points", "Earn more points", link, "Invite friends")))

        // The ring's info button slides in the pending-points panel.
        val panel = points.findViewById<View>(R.id.PointsPendingLayout)
        assertEquals(View.GONE, panel.visibility)
        click(points, R.id.button)
        assertEquals(View.VISIBLE, panel.visibility)

        clickRow(points, "Invite friends")
        val chooser = shadowOf(points).nextStartedActivity
        assertEquals(link, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        clickRow(points, link)
        val clipboard = points.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text.toString())

        // The next reward is out of reach; the reached one opens redeem.
        clickRow(points, "2000 points")
        // 1250 points falls short of 2000, so tapping that reward starts nothing, while the
        // 1000-point reward is reached and opens redeem.
        assertNull(shadowOf(points).nextStartedActivity)
        clickRow(points, "1000 points")

        // Redeem: the credit for the points, the steps, and contact.
        val redeem = next(points, RedeemActivity::class.java).get()
        assertTrue(texts(redeem).toString(), texts(redeem).containsAll(listOf("Redeem $10.00 in travel credit",
            "1)", "Book a trip worth up to $10.00.", "2)", "Send us your booking confirmation with the e-mail of " +
                "your account, using the contact button below, within 7 days of booking.", "3)", "•")))
        // Cleared so the checks below see only the calls made by the contact button.
        Intercom.RECORDED.clear()
        click(redeem, R.id.contactButton)
        assertTrue(Intercom.RECORDED.toString(), Intercom.RECORDED.any { it.startsWith("updateUser") && it.contains("alice@example.com") })
        assertEquals("displayMessenger", Intercom.RECORDED.last())
    }

    @Test
    fun fakePointsFromTheDeveloperSettingsReplaceTheServersPoints() {
        PreferencesProvider.getPreferences(RuntimeEnvironment.getApplication(), "Dalratro_speakeasy").edit()
            .putBoolean("enable_fake_points", true).putInt("available_fake_points", 3500).putInt("pending_fake_points", 200)
            .commit()
        val points = openPoints("3500 points")
        // With 3500 available the ring aims at 4000, leaving 500, and the 3000-point reward is
        // worth $30.00 at ten dollars per thousand.
        assertTrue(texts(points).containsAll(listOf("3500", "200 pending", "of 4000 points", "500 more points to your next reward")))
        clickRow(points, "3000 points")
        assertTrue(texts(next(points, RedeemActivity::class.java).get()).contains("Redeem $30.00 in travel credit"))
    }

    @Test
    fun freeTripsComeOnePerThousandPointsAndTheNextRewardIsTheNextThousand() {
        // Opens the points screen straight from an intent with the balance as extras, so no login
        // or server balance is involved.
        fun screen(available: Int) = texts(follow<ReferralsPointsActivity>(
            Intent(RuntimeEnvironment.getApplication(), ReferralsPointsActivity::class.java)
                .putExtra("availablePoints", available).putExtra("pendingPoints", 0)).get())
        // 999 reaches no reward: only the 1000 row shows, 1 point away.
        val none = screen(999)
        assertEquals(listOf("1000 points"), pointLabels(none))
        assertTrue(none.contains("1 more points to your next reward"))
        // Exactly 1000 unlocks the first reward and shows the next at 2000, a full 1000 away.
        val one = screen(1000)
        assertEquals(listOf("1000 points", "2000 points"), pointLabels(one))
        assertTrue(one.contains("1000 more points to your next reward"))
        // 5999 gives five reached rewards plus the next at 6000, so the top reached credit is
        // $50.00.
        val five = screen(5999)
        assertEquals((1..6).map { "${it}000 points" }, pointLabels(five))
        assertTrue(five.contains("up to $50.00"))
    }
}
