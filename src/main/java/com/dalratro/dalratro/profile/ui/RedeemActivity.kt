/*
 * Shows how referral points can be redeemed as a fixed Epoxy list, plus a button that contacts
 * support. onCreate reads pointsToRedeem, email and name from the intent, then sets up the
 * toolbar, the RecyclerView with its visibility tracker, and the models. The point value feeds
 * both the title and the first step: it is converted to whole credits and formatted as a price.
 * When the feature flag allows it, the contact button routes to Intercom, and the stored name and
 * email decide between the support activity and the messenger.
 */
package com.dalratro.dalratro.profile.ui

import app.analytics.AnalyticsManager
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import app.base.BaseDrawerActivity
import app.cache.CurrencyManager
import com.airbnb.epoxy.EpoxyVisibilityTracker
import com.dalratro.dalratro.R
import app.databinding.ActivityRedeemBinding
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import app.epoxy.models.RedeemItemModel
import app.epoxy.models.RedeemMessageItemModel
import app.epoxy.models.RedeemTitleItemModel
import app.epoxy.models.ViewIds
import app.util2.FeatureFlags
import app.util2.TextFormatter
import java.math.BigDecimal

/**
 * This Activity handles redeeming referral credits.
 */
class RedeemActivity : BaseDrawerActivity() {

    private val simpleClassName = RedeemActivity::class.java.simpleName

    /**
     * Set in onCreate by DataBindingUtil; any access before then throws.
     */
    private lateinit var binding : ActivityRedeemBinding

    /**
     * Empty when the intent has no "email" extra.
     */
    private var email: String = ""
    /**
     * A missing name extra leaves this empty, which sends contactSupport3 to IntercomActivity.
     */
    private var name: String = ""

    /**
     * Readable from outside but set only inside the class, in onCreate; it defaults to 0 when the
     * extra is absent, giving 0 credits.
     */
    var pointsToRedeem: Int = 0
        private set
    private lateinit var config: FeatureFlags

    //region life cycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must be built before any click can reach contactSupport3, which reads its Intercom flag.
        config = FeatureFlags(this)

        // Build dataBinding
        binding = DataBindingUtil.setContentView(this, R.layout.activity_redeem)

        //get data from intent
        pointsToRedeem = intent.getIntExtra("pointsToRedeem", 0)
        email = intent.getStringExtra("email") ?: ""
        name = intent.getStringExtra("name") ?: ""

        //init ui
        setupToolbar()
        setupRecyclerView()
        // Runs last because the model builder reads pointsToRedeem, which is set above.
        buildModels()
    }

    override fun onResume() {
        super.onResume()
        // Tracked in onResume, so the view counts each time the screen returns to the foreground,
        // not only on creation.
        AnalyticsManager.trackScreenView("Referrals Redeem")
    }
    //endregion

    //region init ui
    private fun setupRecyclerView() {
        val visibilityTracker = EpoxyVisibilityTracker()
        // An item counts as partially seen once 75 percent of it is visible.
        visibilityTracker.partialImpressionThresholdPercentage = 75
        visibilityTracker.attach(binding.recyclerView)
        binding.recyclerView.setHasFixedSize(true)
        binding.contactButton.setOnClickListener {contactSupport3() }
    }

    private fun buildModels() {
        binding.recyclerView.withModels {
            // Prepare text
            val referralCredits = pointsToRedeem / 100
            val creditsDisplay = CurrencyManager.formatConvertedPrice(
                    this@RedeemActivity, BigDecimal(referralCredits))

            // Title
            val title = RedeemTitleItemModel()
            // Each model gets a distinct fixed id so Epoxy can tell the models apart when it diffs
            // the list.
            title.id("redeem_title")
            title.setTitle(getString(R.string.referrals_redeem_title, creditsDisplay))
            add(title)

            val msg = RedeemMessageItemModel()
            msg.id("redeem_msg")
            msg.setMessage(getString(R.string.referrals_redeem_msg))
            add(msg)

            val item1 = RedeemItemModel()
            item1.id("item_1")
            item1.setSubtitle("1)")
            item1.setTitle(getString(R.string.referrals_redeem_item1_msg, creditsDisplay))
            add(item1)

            val item2 = RedeemItemModel()
            item2.id("item_2")
            item2.setSubtitle("2)")
            // The six parts are joined in order with no separator added, so any spacing must come
            // from the strings themselves.
            item2.setTitle(getString(R.string.referrals_redeem_item2_1_msg) + getString(R.string.referrals_redeem_item2_2_msg) + getString(R.string.referrals_redeem_item2_3_msg) +
                    getString(R.string.referrals_redeem_item2_4_msg) + getString(R.string.referrals_redeem_item2_5_msg) + getString(R.string.referrals_redeem_item2_6_msg))
            add(item2)

            val item3 = RedeemItemModel()
            item3.id("item_3")
            item3.setSubtitle("3)")
            item3.setTitle(getString(R.string.referrals_redeem_item3_msg))
            add(item3)

            val item4 = RedeemMessageItemModel()
            item4.id("item_4")
            item4.setMessage(getString(R.string.referrals_redeem_item4_msg))
            add(item4)

            val item4_1 = RedeemItemModel()
            item4_1.id("item_4_1")
            // Bullet subtitles mark the three sub-points under the item4 message, while items 1 to
            // 3 use numbered subtitles.
            item4_1.setSubtitle("•")
            item4_1.setTitle(getString(R.string.referrals_redeem_item4_1_msg))
            add(item4_1)

            val item4_2 = RedeemItemModel()
            item4_2.id("item_4_2")
            item4_2.setSubtitle("•")
            item4_2.setTitle(getString(R.string.referrals_redeem_item4_2_msg))
            add(item4_2)

            val item4_3 = RedeemItemModel()
            item4_3.id("item_4_3")
            item4_3.setSubtitle("•")
            item4_3.setTitle(getString(R.string.referrals_redeem_item4_3_msg))
            add(item4_3)
        }

    }

    //endregion

    //region private methods
    //contact support
    private fun contactSupport3() {
        run {
            // With the flag off, nothing opens and only an error is logged, but the click is still
            // tracked below.
            if (config.isIntercomEnabled) {
                "name - $name"
                "email - $email"
                // The Intercom user is updated only when the name is non-empty and the email is
                // valid; otherwise IntercomActivity opens instead.
                if (TextUtils.isEmpty(name) || !TextFormatter.isValidEmail(email)) {
                    // Start Support Activity
                    startActivity(Intent(this, IntercomActivity::class.java))
                } else {
                    // Sends the name, the email and the analytics domain user id as user
                    // attributes before the messenger is displayed.
                    val attrs = UserAttributes.Builder()
                            .withName(name)
                            .withCustomAttribute("email", email)
                            .withCustomAttribute("DomainUserId", AnalyticsManager.domainUserId)
                            .build()
                    Intercom.client().updateUser(attrs)
                    Intercom.client().displayMessenger()
                }
            } else {
                Log.e(simpleClassName, "contactSupport() - not implemented")
            }
        }
        // Runs after every branch, including the flag-off case.
        trackContactClick()
    }
    //endregion


    //region analytics
    private fun trackContactClick() {
        AnalyticsManager.trackStructuredEvent("profile", "click",
                "show_contactform", "")
    }
    //endregion

    //region helpers
    private fun setupToolbarTitle() {
        supportActionBar?.setDisplayShowTitleEnabled(false)
        (findViewById<View>(ViewIds.toolbarTitle) as TextView).text = getString(R.string.redeem_title)
    }
    // endregion

    // region api
    fun setupToolbar() {
        // setSupportActionBar must run before setupToolbarTitle, which reads supportActionBar.
        setSupportActionBar(toolbar)
        setupToolbarTitle()

        // Nav Icon
        toolbar.setNavigationIcon(R.drawable.w_ic_back_button)
        toolbar.navigationContentDescription = "back"
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }
    //endregion
}
