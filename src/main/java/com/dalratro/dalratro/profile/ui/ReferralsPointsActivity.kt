/*
 * Shows a user's referral points and the free-trip rewards they unlock, in a list built with
 * Epoxy. onCreate reads the point totals, the referral code and URL, and the email and name from
 * the launching intent. It then sets up the toolbar and the RecyclerView, and builds the list
 * models from those values. Each reward is worth one full block of 1000 points. Reward rows open
 * RedeemActivity with their point cost. The share and invite rows copy or send the referral URL
 * and report an analytics event.
 */
package com.dalratro.dalratro.profile.ui

import app.analytics.AnalyticsManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import app.base.BaseDrawerActivity
import app.cache.AuthCache
import app.cache.CurrencyManager
import com.airbnb.epoxy.EpoxyController
import com.airbnb.epoxy.EpoxyVisibilityTracker
import com.google.android.material.snackbar.Snackbar
import com.dalratro.dalratro.R
import com.dalratro.dalratro.profile.view.PendingPointsView
import app.databinding.ActivityReferralsPointsBinding
import java.math.BigDecimal
import app.epoxy.models.ReferralsHeaderItemBindingModel
import app.epoxy.models.ReferralsInviteItemModel
import app.epoxy.models.ReferralsItemBindingModel
import app.epoxy.models.ReferralsShareItemBindingModel
import app.epoxy.models.ReferralsSubheaderItemBindingModel
import app.epoxy.models.ReferralsTextItemBindingModel
import app.epoxy.models.ViewIds
import app.views.CircleProgressBarWidgetModel

/**
 * Screen that lists the referral rewards; its list content is fixed from the intent extras read in
 * onCreate.
 */
class ReferralsPointsActivity : BaseDrawerActivity() {

    /**
     * Set in onCreate before any setup method runs; setupRecyclerView and setupEpoxyModels both go
     * through it.
     */
    private lateinit var binding: ActivityReferralsPointsBinding

    /**
     * These values are read from the intent in onCreate and default to 0 or "" when an extra is
     * missing. Other classes can read them, but only this activity assigns them.
     */
    var availablePoints: Int = 0
        private set

    var pendingPoints: Int = 0
        private set

    var referralCode: String = ""
        private set

    var referralUrl: String = ""
        private set

    /**
     * Kept only so openRedeemActivity can forward them to RedeemActivity.
     */
    private var email: String = ""
    private var name: String = ""

    private val TAG = ReferralsPointsActivity::class.java.simpleName

    /**
     * Configure the recycler view.
     */
    private fun setupRecyclerView() {
        binding.recyclerView.apply {
            val visibilityTracker = EpoxyVisibilityTracker()
            // An item counts as partially seen once 75 percent of it is on screen.
            visibilityTracker.partialImpressionThresholdPercentage = 75

            visibilityTracker.attach(this)
            // Tells the RecyclerView that its own size does not depend on how many items it holds.
            setHasFixedSize(true)
        }
    }

    /**
     * Build the views using epoxy.
     */
    private fun setupEpoxyModels() {
        // These lines work out the next multiple of 1000 strictly above availablePoints. For 2350
        // points: the remainder is 350, the gap is 650 and the target is 3000. An exact multiple
        // still moves up a full block, so 2000 points gives 3000.
        val availablePointsDivRemainder: Int = availablePoints % 1000
        val nextFreePointsThreshold: Int = 1000 - availablePointsDivRemainder
        val availablePointsPlusThreshold: Int = availablePoints + nextFreePointsThreshold
        // Integer division by 100, so 3000 becomes 30. That number is the amount shown for the
        // next reward.
        val availablePointsPlusThresholdInCents = availablePointsPlusThreshold / 100

        // The values above are computed once, outside the builder, and each model build reuses
        // them. Every model needs a distinct id within this controller.
        binding.recyclerView.withModels() {

            val pointWidgetsModel = CircleProgressBarWidgetModel()
                .key("pointWidgets")
                .state(Pair(availablePoints, pendingPoints))
                .onInfoPressed {
                    // Looks up the pending-points view through the activity's view tree, not
                    // through the row that was tapped.
                    findViewById<PendingPointsView>(ViewIds.pendingPointsView).showPendingPoints()
                }

            add(pointWidgetsModel)

            // section header "Rewards"
            val rewardsTitleModel: ReferralsHeaderItemBindingModel
            // The rows below are added in this fixed order: unlocked trips, the next-reward
            // header, the next-reward row, then the earn-more, share and invite rows.
            rewardsTitleModel = ReferralsHeaderItemBindingModel().also { item ->
                item.id("rewards_title")
                item.setTitle(getString(R.string.referrals_rewards))
            }
            add(rewardsTitleModel)

            // add free trip items as necessary (by points increments of 1000)
            addFreeTripItems(this, availablePointsPlusThreshold)

            // "Next Reward" section
            val nextRewardsTitleModel: ReferralsSubheaderItemBindingModel
            val nextRewardsPoints: Int = availablePointsPlusThreshold
            // This always equals nextFreePointsThreshold, which ranges from 1 to 1000. For 2350
            // points it is 650.
            val nextRewardsPointsNeeded: Int = nextRewardsPoints-availablePoints
            val nextRewardsPointsText: String = getString(R.string.referrals_next_rewards, nextRewardsPointsNeeded)

            nextRewardsTitleModel = ReferralsSubheaderItemBindingModel().also {
                it.id("next_rewards_title")
                it.setTitle(nextRewardsPointsText)
            }
            add(nextRewardsTitleModel)

            // view for "next reward" item
            val nextFreeTripItem = ReferralsItemBindingModel()
            // This row shows the reward the user has not reached yet: the target points as the
            // hint and the amount for the target as the label.
            val numPoints: Int = availablePointsPlusThreshold
            val numPointsString: String = getString(R.string.referrals_num_points, numPoints)
            val convertedPriceAmount = BigDecimal(availablePointsPlusThresholdInCents)
            val convertedPriceString = CurrencyManager.formatConvertedPrice(this@ReferralsPointsActivity, convertedPriceAmount)
            val upToString: String = getString(R.string.referrals_free_trip_up_to, convertedPriceString)
            nextFreeTripItem.also { item ->
                item.id("next_reward_free_trip")
                // The row is marked as not enabled, and its click handler only shows a snackbar
                // with the not-enough-points message.
                item.setLoading(true)
                item.setTitle(getString(R.string.referrals_free_trip))
                item.setLabel(upToString)
                item.setHint(numPointsString)
                item.setEnabled(false)
                item.setIconRes(0)
                item.setOnClick {
                    val message = getString(R.string.referrals_pending_points_not_enough_msg)
                    val duration = Snackbar.LENGTH_SHORT
                    val snackbar = Snackbar.make(binding.recyclerView, message, duration)
                    snackbar.show()
                }
            }
            add(nextFreeTripItem)

            // "earn more points" section
            val earnMorePointsTitleModel = ReferralsHeaderItemBindingModel()
            earnMorePointsTitleModel.also{
                it.id("earn_more_points_title")
                it.setTitle(getString(R.string.referrals_earn_more_points_title))
            }
            add(earnMorePointsTitleModel)

            // "earn more points" description
            val earnMorePointsText = ReferralsTextItemBindingModel()
            earnMorePointsText.also{
                it.id("earn_more_points_description")
                it.setText(getString(R.string.referrals_earn_more_points_msg))
            }
            add(earnMorePointsText)

            val urlString = "https://"+referralUrl

            // view for copying referral url
            val shareModel = ReferralsShareItemBindingModel()
            shareModel.also{
                it.id("share_url")
                it.setUrl(urlString)
                // Copies the URL as plain text, confirms with a snackbar, then logs the copy under
                // the "referral_campaign" category.
                it.setOnClick {
                    // copy url to clipboard
                    val clipboard: ClipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip: ClipData = ClipData.newPlainText("Routewise", urlString)
                    clipboard.setPrimaryClip(clip)

                    // display confirmation message
                    val message = getString(R.string.referrals_link_copied)
                    val duration = Snackbar.LENGTH_SHORT
                    val snackbar = Snackbar.make(binding.recyclerView, message, duration)
                    snackbar.show()

                    // analytics tracking
                    val ctaName = "og_link_copy"
                    // A missing identity id is sent to analytics as an empty string rather than
                    // null.
                    val identityId = AuthCache.getIdentityId() ?: ""
                    AnalyticsManager.trackStructuredEvent(
                        "referral_campaign",
                        ctaName,
                        referralCode,
                        identityId)
                }
            }
            add(shareModel)

            // view for "invite sheet" item
            val inviteSheetModel = ReferralsInviteItemModel()
            inviteSheetModel.also{
                it.id("invite_sheet")
                it.setTitle(getString(R.string.referrals_invite))
                it.setOnClick {
                    // invite sheet
                    val sendIntent = Intent()
                    // A plain-text send intent with the URL as its body. createChooser with a null
                    // title lets the system show its default chooser.
                    sendIntent.action = Intent.ACTION_SEND
                    sendIntent.putExtra(Intent.EXTRA_TEXT, urlString)
                    sendIntent.type = "text/plain"

                    val shareIntent = Intent.createChooser(sendIntent, null)
                    startActivity(shareIntent)

                    // analytics tracking
                    val ctaName = "og_link_share"
                    val identityId = AuthCache.getIdentityId() ?: ""
                    AnalyticsManager.trackStructuredEvent(
                        "referral_campaign",
                        ctaName,
                        referralCode,
                        identityId)
                }
            }
            add(inviteSheetModel)
        }
    }

    /**
     * Add epoxy models for free trip items to the view.
     */
    private fun addFreeTripItems(
        controller: EpoxyController, // parent epoxy controller
        availablePointsThreshold: Int
    ) {
        // Gives the number of full 1000-point blocks the user holds. For 2350 points the target is
        // 3000, so (3000-1000)/1000 = 2 items. Fewer than 1000 points gives 0, and no rows are
        // added.
        val numFreeTripsAvailable: Int = (availablePointsThreshold-1000)/1000
        when (numFreeTripsAvailable) {
            0 -> {
                // render nothing
            }
            1 -> {
                // display just one item, enabled
                val enabled = true

                val numPoints: Int = 1000
                // 100000L/10000 is 10, the same amount the loop below gives for 1000 points
                // (1000/100).
                val paidAmountCents: BigDecimal = BigDecimal(100000L/10000)
                // A single unlocked reward uses icon 0, the same icon as the next-reward row.
                val convertedPriceString: String = CurrencyManager.formatConvertedPrice(this, paidAmountCents)
                val hintString = getString(R.string.referrals_num_points, numPoints)
                val upToString: String = getString(R.string.referrals_free_trip_up_to, convertedPriceString)

                val freeTripOne = ReferralsItemBindingModel()
                freeTripOne.also {
                    it.id("free_trip_1")
                    it.setLoading(enabled)
                    it.setTitle(getString(R.string.referrals_free_trip))
                    it.setLabel(upToString)
                    it.setHint(hintString)
                    it.setEnabled(enabled)
                    it.setIconRes(0)
                    it.setOnClick {
                        // redeem this voucher
                        openRedeemActivity(1000)
                    }
                }
                controller.add(freeTripOne)
            }
            else -> {
                // at least two items
                for (index in 1..numFreeTripsAvailable) {
                    // Reward n costs n*1000 points and shows n*1000/100 as its amount, so index 2
                    // shows 2000 points and 20.
                    val pointsThreshold: Int = index*1000
                    val paidAmountCents: BigDecimal = BigDecimal(pointsThreshold/100)
                    val convertedPriceString: String = CurrencyManager.formatConvertedPrice(this, paidAmountCents)
                    val hintString = getString(R.string.referrals_num_points, pointsThreshold)
                    val upToString: String = getString(R.string.referrals_free_trip_up_to, convertedPriceString)

                    // With two or more rows, the icon marks the position: 1 for the first row, 2
                    // for middle rows and 3 for the last. Only the first row passes true to
                    // setLoading.
                    if (index == 1) {
                        // first item
                        val freeTripItem = ReferralsItemBindingModel()
                        freeTripItem.also {
                            it.id("free_trip_$index")
                            it.setLoading(true)
                            it.setTitle(getString(R.string.referrals_free_trip))
                            it.setLabel(upToString)
                            it.setHint(hintString)
                            it.setEnabled(true)
                            it.setIconRes(1)
                            // Each row redeems exactly its own threshold, index*1000, not the
                            // user's whole balance.
                            it.setOnClick {
                                // redeem this voucher
                                openRedeemActivity(index * 1000)
                            }
                        }
                        controller.add(freeTripItem)
                    } else if (index == numFreeTripsAvailable) {
                        // last item
                        val freeTripItem = ReferralsItemBindingModel()
                        // Because the loop only reaches this branch with at least two rows, the
                        // first and last checks never pick the same index.
                        freeTripItem.also {
                            it.id("free_trip_$index")
                            it.setLoading(false)
                            it.setTitle(getString(R.string.referrals_free_trip))
                            it.setLabel(upToString)
                            it.setHint(hintString)
                            it.setEnabled(true)
                            it.setIconRes(3)
                            it.setOnClick {
                                // redeem this voucher
                                openRedeemActivity(index * 1000)
                            }
                        }
                        controller.add(freeTripItem)
                    } else {
                        // any item in-between first and last
                        val freeTripItem = ReferralsItemBindingModel()
                        // Middle rows only appear when there are three or more rewards.
                        freeTripItem.also {
                            it.id("free_trip_$index")
                            it.setLoading(false)
                            it.setTitle(getString(R.string.referrals_free_trip))
                            it.setLabel(upToString)
                            it.setHint(hintString)
                            it.setEnabled(true)
                            it.setIconRes(2)
                            it.setOnClick {
                                // redeem this voucher
                                openRedeemActivity(index * 1000)
                            }
                        }
                        controller.add(freeTripItem)
                    }
                }
            }
        }
    }

    /**
     * Configure ActionBar.
     */
    private fun configureActionBar() {
        // The default title is hidden, and a TextView inside the toolbar layout shows the screen
        // title instead.
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // set the title text
        findViewById<TextView>(ViewIds.toolbarTitle).text = getString(R.string.referrals_points_title)
    }

    /**
     * Setup the toolbar with a custom back button.
     */
    private fun setupToolbar() {
        // This must run before configureActionBar, because supportActionBar is null until a
        // toolbar is set, and the safe call would then skip hiding the title.
        setSupportActionBar(toolbar)
        configureActionBar()

        toolbar.setNavigationIcon(R.drawable.w_ic_back_button)
        toolbar.navigationContentDescription = "back"

        // close ReferralsPointsActivity when back button pressed
        toolbar.setNavigationOnClickListener {
            // Uses the normal back handling, so the activity finishes unless the base class
            // overrides that.
            onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The binding is created first, because setupRecyclerView and setupEpoxyModels both use
        // binding.recyclerView.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_referrals_points)

        // get updated points values from the bundle
        availablePoints = intent.getIntExtra("availablePoints", 0)
        pendingPoints = intent.getIntExtra("pendingPoints", 0)

        // get referral info from the bundle
        referralCode = intent.getStringExtra("referralCode") ?: ""
        referralUrl = intent.getStringExtra("referralUrl") ?: ""

        // get email and name from the bundle
        email = intent.getStringExtra("email") ?: ""
        name = intent.getStringExtra("name") ?: ""

        setupToolbar()
        setupRecyclerView()
        // The point extras must be read before this call, because the reward thresholds are
        // computed from availablePoints as soon as it runs.
        setupEpoxyModels()
    }

    override fun onResume() {
        super.onResume()

        // Logged on every resume, including returns from RedeemActivity or the share chooser.
        AnalyticsManager.trackScreenView("Referrals Points")
    }

    /**
     * Open the RedeemActivity page with the given points to redeem.
     */
    private fun openRedeemActivity(pointsToRedeem: Int) {
        // RedeemActivity receives the point cost of the tapped reward under "pointsToRedeem".
        val intent = Intent(this, RedeemActivity::class.java)
        intent.putExtra("pointsToRedeem", pointsToRedeem)

        // The email and name received from the launching intent are passed on unchanged, or as
        // empty strings if they were missing.
        intent.putExtra("email", email)
        intent.putExtra("name", name)

        this@ReferralsPointsActivity.startActivity(intent)
    }
}
