/*
 * Shows the profile screen as an Epoxy list that changes with sign-in state, and runs the account,
 * support, legal, currency and referral actions reached from it. onCreate reads the launch URI,
 * sets up views and the account manager, then builds the list; refreshProfileList rebuilds every
 * row again after resume, sign-in, sign-out and each referral data load. The account listener
 * joins the invite flag, a stored preference and the referral banner, so a visit from an invite
 * link shows the banner once after sign-in. Sensitive actions first check a flag that
 * dispatchTouchEvent sets on every touch.
 */
package com.dalratro.dalratro.profile.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsIntent
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.edit
import androidx.databinding.DataBindingUtil
import com.airbnb.epoxy.EpoxyVisibilityTracker
import com.google.android.material.snackbar.Snackbar
import com.dalratro.dalratro.R
import com.dalratro.dalratro.speakeasy.ui.SpeakeasyActivity
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import java.math.BigDecimal
import app.account.AccountManager
import app.account.CognitoPoolProvider
import app.base.BaseDrawerActivity
import app.callback.AuthHandler
import app.analytics.AnalyticsManager
import app.cache.AuthCache
import app.cache.CurrencyManager
import app.cache.PingManager
import app.cache.TripsCache
import app.databinding.ActivityProfileBinding
import app.epoxy.models.ProfileFooterItemBindingModel
import app.epoxy.models.ProfileItemBindingModel
import app.epoxy.models.ProfileLogInItemBindingModel
import app.epoxy.models.ProfileUserSummaryItemBindingModel
import app.epoxy.models.ViewIds
import prefs.PreferencesProvider
import app.util2.AppLogger
import app.util2.BuildInfo
import app.util2.CurrencyFormatter
import app.util2.FeatureFlags
import app.util2.TextFormatter
import app.views.ReferralPointsItemModel
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ProfileActivity : BaseDrawerActivity() {
    private val tag = ProfileActivity::class.java.simpleName

    private lateinit var binding: ActivityProfileBinding
    private lateinit var appConfig: FeatureFlags

    private var accountManager: AccountManager? = null

    /**
     * Holds the result for the most recent touch only, because dispatchTouchEvent overwrites it on
     * every event. A click handler running during that touch's dispatch therefore sees whether the
     * touch came through a covering window.
     */
    private var tapjackingDetected = false
    private val currencyFormatter = CurrencyFormatter()

    /**
     * Points, referral code and referral URL start empty and are filled by loadReferralData on a
     * background thread. Rows and the banner read them only after that load hands back to the UI
     * thread.
     */
    var availablePoints = 0
    var pendingPoints = 0
    var referralCode = ""
    var referralUrl = ""
    /**
     * One-shot flag set by checkInviteUri and cleared by whichever account callback runs first, so
     * the invite is handled at most once per launch.
     */
    private var openedFromInvite = false

    override fun getCurrentNavItem() = 2

    /**
     * Receives the results of the account manager's sign-in work. Each callback rebuilds the list
     * so its rows match the new sign-in state.
     */
    private val accountListener = object : AuthHandler {

        override fun onSignOut() {
            refreshProfileList()

            binding.recyclerView.scrollToPosition(0)
        }

        override fun onFailure(e: Exception) {
            AppLogger.log(tag, "onFailure: ${CognitoPoolProvider.describeError(e)}")

            // If a launch from an invite fails to sign in, the pending invite is saved in
            // preferences and the login screen opens. A later successful sign-in then still shows
            // the banner.
            if (openedFromInvite) {
                openedFromInvite = false

                val sp =
                    PreferencesProvider.getPreferences(this@ProfileActivity, "Dalratro_profile")
                sp.edit { putBoolean("show_referrals_invite", true) }

                openLoginIfSafe()
            }
        }

        // Starts the background referral load, then shows the banner once. The invite flag wins if
        // it is set; otherwise a saved invite preference is consumed (reset to false) and shows
        // the banner. When neither is set, no banner appears.
        override fun onSuccess() {
            loadReferralData()

            refreshProfileList()

            binding.recyclerView.scrollToPosition(0)

            val sp =
                PreferencesProvider.getPreferences(this@ProfileActivity, "Dalratro_profile")
            if (openedFromInvite) {
                openedFromInvite = false

                showReferralBanner()
            } else if (sp.getBoolean("show_referrals_invite", false)) {
                sp.edit { putBoolean("show_referrals_invite", false) }

                showReferralBanner()
            }
        }
    }

    /**
     * Order matters: checkInviteUri sets the flag before the account listener is registered, and
     * initAccountListener creates accountManager before refreshProfileList reads the sign-in
     * state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        appConfig = FeatureFlags(this)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_profile)

        checkInviteUri(intent?.data)

        setupToolbar()
        setupClickListeners()
        initAccountListener()
        setupRecyclerView()

        refreshProfileList()
    }

    fun checkInviteUri(data: Uri?) {
        // Only an exact path match sets the flag; a URI with no path, or any other path, leaves it
        // unchanged.
        if ("/invite/" == data?.path) {
            openedFromInvite = true
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev == null) return super.dispatchTouchEvent(ev)

        // Remember whether this touch passed through a window that covers ours.
        tapjackingDetected = (ev.flags and MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0

        return super.dispatchTouchEvent(ev)
    }

    override fun onResume() {
        super.onResume()

        refreshProfileList()

        AnalyticsManager.trackScreenView("Profile Screen")
    }

    override fun onStart() {
        super.onStart()

        // Null-safe calls: nothing happens here if the account manager has not been created.
        accountManager?.startSignIn(this)
    }

    override fun onStop() {
        super.onStop()

        accountManager?.renewSession()
    }

    /** -------- UI ------- */

    fun setupToolbar() {
        setSupportActionBar(toolbar)
        setupActionBar()

        // Elevation is set only when an action bar exists after setSupportActionBar.
        val ab = supportActionBar ?: return
        ab.setElevation(0f)
    }

    private fun setupActionBar() {
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // The title is drawn in a custom view, so the default title is turned off above to avoid
        // showing it twice.
        val customViewTitle: TextView = findViewById(ViewIds.ACTION_BAR_CUSTOM_TITLE)
        customViewTitle.text = getString(R.string.profile_title)
    }

    private fun setupRecyclerView() {
        val controller = EpoxyVisibilityTracker()
        // The tracker reports a row as partially visible only once at least 75 percent of it is on
        // screen.
        controller.partialImpressionThresholdPercentage = 75
        controller.attach(binding.recyclerView)
        binding.recyclerView.setHasFixedSize(true)
    }

    /**
     * Rebuilds every row with withModels on each call, so any change to sign-in state, points or
     * currency appears only after this runs. Row ids stay stable across rebuilds so Epoxy can diff
     * them. Rows that appear in both branches, such as billingInfo, are created in branches that
     * exclude each other, so an id never appears twice in one build.
     */
    private fun refreshProfileList() {
        val hasPoints = PingManager.hasCapability("points")
        val isLoggedIn = accountManager?.isLoggedIn() as Boolean

        binding.recyclerView.withModels {
            if (isLoggedIn) {
                val dm = CognitoPoolProvider.getSyncManager()
                val ds = dm?.openOrCreateDataset("profile")
                val email1 = accountManager?.getEmail() ?: ""
                val email2 = ds?.get("email") ?: ""

                // The account manager's email wins over the synced dataset's email; when both are
                // empty the summary shows an empty string.
                val email = when {
                    email1.isNotEmpty() -> email1
                    email2.isNotEmpty() -> email2
                    else -> ""
                }

                // Each name part comes from the synced dataset first and falls back to the account
                // manager. For example, "Ana" and "Ruiz" give "Ana Ruiz" with initial "A". The
                // joining space means the string is never empty, so index 0 below always exists.
                val cognitoName = "${ds?.get("firstName") ?: accountManager?.getFirstName()} " +
                    (ds?.get("lastName") ?: accountManager?.getLastName())
                val billingAddress = ds?.get("street") ?: ""

                ProfileUserSummaryItemBindingModel()
                    .id("userSummaryItem")
                    .setEmail(email)
                    .setInitial(cognitoName[0].toString())
                    .setUserName(cognitoName)
                    .addTo(this)

                // The points row appears only when the capability is present. Signed-in users open
                // the points screen from it.
                if (hasPoints) {
                    ReferralPointsItemModel()
                        .key("profilePointsItem")
                        .state(Pair(availablePoints, pendingPoints))
                        .listener { openReferralsPoints() }
                        .addTo(this)
                }

                ProfileItemBindingModel()
                    .id("userName")
                    .setAddSpacer(true)
                    .setTitle(getString(R.string.profile_account_tab_personal_name))
                    .setSubtitle(cognitoName)
                    .setCellType(1)
                    .setOnClick { changeName() }
                    .addTo(this)

                // Only COGNITO accounts get a password row. The billing row then takes cell type 2
                // here and 3 in the other branch, so the last row of the group keeps type 3.
                if (accountManager?.getProvider() == AccountManager.Provider.COGNITO) {
                    ProfileItemBindingModel()
                        .id("billingInfo")
                        .setTitle(getString(R.string.useraccounts_billinginfo_title))
                        .setSubtitle(billingAddress)
                        .setCellType(2)
                        .setOnClick { openBillingInfo() }
                        .addTo(this)

                    // A fixed masked placeholder; the real password is never read or shown here.
                    val password = "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022"
                    ProfileItemBindingModel()
                        .id("password")
                        .setTitle(getString(R.string.profile_account_tab_personal_password))
                        .setSubtitle(password)
                        .setCellType(3)
                        .setOnClick { openChangePassword() }
                        .addTo(this)
                } else {
                    ProfileItemBindingModel()
                        .id("billingInfo")
                        .setTitle(getString(R.string.useraccounts_billinginfo_title))
                        .setSubtitle(billingAddress)
                        .setCellType(3)
                        .setOnClick { openBillingInfo() }
                        .addTo(this)
                }
            } else {
                // Signed-out users get login and sign-up entries. Both go through the overlay
                // check before opening anything.
                ProfileLogInItemBindingModel()
                    .id("logIn")
                    .setLogInClick { openLoginIfSafe() }
                    .setSignUpClick { openSignUpIfSafe() }
                    .addTo(this)

                // Signed out, the points row uses a different key and opens an information dialog
                // instead of the points screen.
                if (hasPoints) {
                    ReferralPointsItemModel()
                        .key("profilePointsItemError")
                        .state(Pair(availablePoints, pendingPoints))
                        .listener { showPointsInfoDialog() }
                        .addTo(this)
                }
            }

            // The subtitle shows the symbol of the currently active currency, read again on every
            // rebuild.
            val activeCurrency = CurrencyManager.activeCurrency
            val currencySymbol = currencyFormatter.getCurrencySymbol(activeCurrency)

            ProfileItemBindingModel()
                .id("currency")
                .setAddSpacer(true)
                .setTitle(getString(R.string.profile_currency))
                .setSubtitle(currencySymbol)
                .setCellType(0)
                .setOnClick { openCurrencySettings() }
                .addTo(this)

            ProfileItemBindingModel()
                .id("contact")
                .setAddSpacer(true)
                .setTitle(getString(R.string.profile_contact_button))
                .setSubtitle("")
                .setCellType(1)
                .setOnClick { contactSupport() }
                .addTo(this)

            ProfileItemBindingModel()
                .id("faq")
                .setTitle(getString(R.string.profile_faq_button))
                .setSubtitle("")
                .setCellType(2)
                .setOnClick { openFaq() }
                .addTo(this)

            ProfileItemBindingModel()
                .id("rate")
                .setTitle(getString(R.string.profile_rate_button))
                .setSubtitle("")
                .setCellType(2)
                .setOnClick { openAppRating() }
                .addTo(this)

            // The log-out row is added only for signed-in users and has no chevron.
            if (isLoggedIn) {
                ProfileItemBindingModel()
                    .id("logOut")
                    .setAddSpacer(true)
                    .setTitle(getString(R.string.profile_account_log_out_button))
                    .setSubtitle("")
                    .setAddChevron(false)
                    .setCellType(0)
                    .setOnClick { confirmLogOut() }
                    .addTo(this)
            }

            ProfileFooterItemBindingModel()
                .id("profileFooterItem")
                .setVersionText("v${BuildInfo.getVersionName()} (${BuildInfo.getVersionCode()})")
                .setLegalClick { openLegal() }
                .setTermsClick { openTerms() }
                .setPrivacyClick { openPrivacyPolicy() }
                .setCopyClick {
                    // Tapping copy shows the analytics id in a snackbar; it does not write to the
                    // clipboard.
                    Snackbar.make(binding.recyclerView, BuildInfo.getAnalyticsId(), -1)
                        .show()
                }
                .addTo(this)
        }
    }

    /** -------- Profile Actions -------- */

    private fun confirmLogOut() {
        // Every action guarded this way does nothing except show the overlay warning when the last
        // touch was obscured.
        if (!checkTapjackingSafe()) return
        showLogOutDialog()
    }

    private fun openLoginIfSafe() {
        if (!checkTapjackingSafe()) return
        openLogin()
    }

    private fun openSignUpIfSafe() {
        if (!checkTapjackingSafe()) return
        openSignUp()
    }

    /**
     * Opens the name editor only if the overlay check passes.
     */
    private fun changeName() {
        if (!checkTapjackingSafe()) return

        val intent = Intent(this, ChangeNameActivity::class.java)
        startActivity(intent)
    }

    /**
     * Passes edit=true so the billing screen opens for editing.
     */
    private fun openBillingInfo() {
        if (!checkTapjackingSafe()) return

        val intent = Intent(this, BillingInfoActivity::class.java)
        intent.putExtra("edit", true)
        startActivity(intent)
    }

    /**
     * Both login and sign-up get launchedFromProfile=true so the opened screen can tell where it
     * started. They skip the overlay check only because their callers already ran it.
     */
    private fun openLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        intent.putExtra("launchedFromProfile", true)
        startActivity(intent)
    }

    private fun openSignUp() {
        val intent = Intent(this, SignUpActivity::class.java)
        intent.putExtra("launchedFromProfile", true)
        startActivity(intent)
    }

    /**
     * Opens the password change screen only if the overlay check passes.
     */
    private fun openChangePassword() {
        if (!checkTapjackingSafe()) return

        val intent = Intent(this, ChangePasswordActivity::class.java)
        startActivity(intent)
    }

    /**
     * Beta builds open SpeakeasyActivity and return before the rating event is logged. Other
     * builds try the market: scheme first. When no activity handles it, they fall back to the Play
     * Store web page in a Custom Tab, and the event is logged either way.
     */
    private fun openAppRating() {
        val isBetaBuild = BuildInfo.isBetaBuild()
        if (isBetaBuild) {
            val intent = Intent(this, SpeakeasyActivity::class.java)
            startActivity(intent)
            return
        }

        val packageName = BuildInfo.getPackageName()
        val intent1 = Intent(Intent.ACTION_VIEW)
        intent1.data = Uri.parse("market://details?id=$packageName")

        if (!tryStartActivity(intent1)) {
            openUrl("https://play.google.com/store/apps/details?id=$packageName")
        }

        logRatingShown()
    }

    /**
     * With Intercom disabled this only logs an error, yet the contact event below is still
     * recorded. When the stored name is empty or the email is invalid, IntercomActivity opens
     * first to collect them. Otherwise the stored details and the analytics user id are sent to
     * Intercom before its messenger opens.
     */
    private fun contactSupport() {
        if (!appConfig.isIntercomEnabled()) {
            Log.e(tag, "contactSupport() - not implemented")
        } else {
            val sp =
                PreferencesProvider.getPreferences(this, "Dalratro_intercom")
            val intercomName = sp.getString("intercom_name", "") ?: ""
            val intercomEmail = sp.getString("intercom_email", "") ?: ""

            if (TextUtils.isEmpty(intercomName) || !TextFormatter.isValidEmail(intercomEmail)) {
                val intent = Intent(this, IntercomActivity::class.java)
                startActivity(intent)
            } else {
                val userAttributes = UserAttributes.Builder()
                    .withName(intercomName)
                    .withCustomAttribute("email", intercomEmail)
                    .withCustomAttribute(
                        "DomainUserId",
                        AnalyticsManager.domainUserId
                    )
                    .build()

                Intercom.client().updateUser(userAttributes)

                Intercom.client().displayMessenger()
            }
        }

        logContactFormShown()
    }

    /**
     * Returns false and shows a warning alert when the flag is set; the alert's only button does
     * nothing beyond dismissing it.
     */
    private fun checkTapjackingSafe(): Boolean {
        if (tapjackingDetected) {
            AppLogger.log(tag, "Show tapjacking security warning")

            val description =
                resources.getString(R.string.security_warning_overlay_description_generic)

            alert(
                description,
                resources.getString(R.string.security_warning_overlay_title),
                LogOutConfirmDialog
            )
                .show()

            return false
        }

        return true
    }

    /**
     * FAQ, terms and privacy open in a Custom Tab; legal uses the in-app web view with a title.
     * Each logs its own click event afterwards.
     */
    private fun openFaq() {
        val url = getString(R.string.more_faq_url)
        openUrl(url)

        logFaqShown()
    }

    private fun openLegal() {
        val title = getString(R.string.more_legal)
        val url = getString(R.string.profile_legal_url)
        openWebView(title, url)

        logLegalShown()
    }

    private fun openTerms() {
        val url = getString(R.string.more_tc_url)
        openUrl(url)

        logTermsShown()
    }

    private fun openPrivacyPolicy() {
        val url = getString(R.string.more_privacy_url)
        openUrl(url)

        logPrivacyShown()
    }

    /**
     * The view argument is unused; it matches the click listener that calls this.
     */
    private fun openReferralTerms(view: View) {
        val url = getString(R.string.referral_tc_url)
        openUrl(url)
    }

    /**
     * Returns false instead of throwing when no installed app can handle the intent, so callers
     * can choose a fallback.
     */
    private fun tryStartActivity(intent: Intent): Boolean {
        try {
            startActivity(intent)
            return true
        } catch (e: ActivityNotFoundException) {
        }

        return false
    }

    private fun openUrl(url: String) {
        // An empty URL string returns early and opens nothing.
        if (url.isEmpty()) return

        val customTabsIntent = CustomTabsIntent.Builder()
        customTabsIntent.setShowTitle(true)
        val intent = customTabsIntent.build()
        intent.launchUrl(this, Uri.parse(url))
    }

    /**
     * The title and URL are passed as the extras "title" and "url".
     */
    private fun openWebView(title: String, url: String) {
        val intent = Intent(this, SimpleWebViewActivity::class.java)
        intent.putExtra("title", title)
        intent.putExtra("url", url)
        startActivity(intent)
    }

    /** -------- Cognito -------- */

    private fun initAccountListener() {
        if (accountManager == null) {
            ensureAccountManager()
        }

        accountManager?.initialize(this, accountListener)
    }

    /**
     * Idempotent: an existing instance is kept, so repeated calls never replace a manager that
     * already has the listener.
     */
    fun ensureAccountManager() {
        if (accountManager == null) {
            accountManager = AccountManager(this)
        }
    }

    /**
     * Matches the dialog click signature so it can serve as the cancel action; it does nothing,
     * and the dialog closes by itself.
     */
    private fun ignoreDialogClick(dialog: DialogInterface, button: Int) {
    }

    /**
     * Signs out, resets the API client's credentials to NOT_SET with an empty token and refreshes
     * it, rebuilds the list, then wipes synced data and cached trips. It finishes by scrolling to
     * the top.
     */
    private fun performLogOut(dialog: DialogInterface, button: Int) {
        accountManager?.signOut()

        val app = BuildInfo.getDalratroApplication(this)
        app?.clientAPIManager?.setCredentials(AccountManager.Provider.NOT_SET, "")
        app?.clientAPIManager?.refresh()

        refreshProfileList()

        signOutCognito()

        binding.recyclerView.scrollToPosition(0)
    }

    /**
     * Wipes the sync manager's local data when one exists; the trips cache is cleared even when it
     * does not.
     */
    private fun signOutCognito() {
        val dm = CognitoPoolProvider.getSyncManager()
        dm?.wipeData()

        TripsCache.clearCache(this)
    }

    /** ------- Dialog  ------- */

    private fun showLogOutDialog() {
        // Only the positive button logs out; cancel leaves the session unchanged.
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.profile_account_log_out_message))
        builder.setPositiveButton(getString(R.string.profile_account_log_out_button)) { dialog, button ->
            performLogOut(dialog, button)
        }

        builder.setNegativeButton(android.R.string.cancel) { dialog, button ->
            ignoreDialogClick(dialog, button)
        }

        val dialog = builder.create()
        dialog.show()
    }

    /** ------- On Activity Result ------- */

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwards results so the account manager can finish sign-in flows started from this
        // activity.
        super.onActivityResult(requestCode, resultCode, data)
        accountManager?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Despite its name, this builds the overlay warning from checkTapjackingSafe: a single yes
     * button that runs the no-op listener.
     */
    private object LogOutConfirmDialog : (AlertBuilder<out DialogInterface>) -> Unit {
        override fun invoke(alert: AlertBuilder<out DialogInterface>) {
            alert.positiveButton(android.R.string.yes, NoOpDialogClickListener)
        }
    }

    private object NoOpDialogClickListener : (DialogInterface) -> Unit {
        override fun invoke(dialog: DialogInterface) {
            // Nothing to do.
        }
    }

    /** ------- Invite ------- */

    private fun setupClickListeners() {
        // The banner starts hidden; only showReferralBanner makes it visible.
        findViewById<ConstraintLayout>(ViewIds.REFERRALS_BANNER_LAYOUT).visibility = View.GONE

        findViewById<ImageView>(ViewIds.REFERRALS_BANNER_CLOSE_ICON)
            .setOnClickListener { hideReferralBanner(it) }

        findViewById<TextView>(ViewIds.REFERRALS_BANNER_TC_LABEL).setOnClickListener {
            openReferralTerms(it)
        }
    }

    private fun hideReferralBanner(view: View) {
        val referralBanner = findViewById<ConstraintLayout>(ViewIds.REFERRALS_BANNER_LAYOUT)
        referralBanner.visibility = View.GONE
    }

    /**
     * Shows the banner and records a screen view each time it appears.
     */
    private fun showReferralBanner() {
        findViewById<ConstraintLayout>(ViewIds.REFERRALS_BANNER_LAYOUT).visibility = View.VISIBLE
        AnalyticsManager.trackScreenView("Referrals OG Landing Page")
    }

    fun bindReferralBannerLabel() {
        val shareLink = "https://${referralUrl}"

        findViewById<ConstraintLayout>(ViewIds.REFERRALS_BANNER_LINK_LAYOUT).apply {
            findViewById<TextView>(ViewIds.REFERRALS_INVITE_LABEL).text = shareLink
            setOnClickListener { v -> copyReferralLink(shareLink, v) }
        }

        findViewById<TextView>(ViewIds.REFERRALS_BANNER_SHARE_LABEL)
            .setOnClickListener { v -> shareReferralLink(shareLink, v) }

        val referredPrice = CurrencyManager.formatConvertedPrice(
            this,
            BigDecimal(20)
        )

        val tripPrice = CurrencyManager.formatConvertedPrice(
            this,
            BigDecimal(4)
        )

        findViewById<TextView>(ViewIds.RERERRALS_OG_BANNER_PRIMARY_LABEL).text =
            getString(R.string.referrals_og_landing_page_item_2, referredPrice, tripPrice)
    }

    /**
     * Copies the link to the clipboard and confirms in a snackbar anchored to the banner. It then
     * logs the referral code with the identity id, or an empty string when there is none.
     */
    private fun copyReferralLink(shareLink: String, view: View) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Tripster", shareLink))

        Snackbar.make(
            findViewById<ConstraintLayout>(ViewIds.REFERRALS_BANNER_LAYOUT),
            getString(R.string.referrals_link_copied),
            -1
        )
            .show()

        AnalyticsManager.trackStructuredEvent(
            "referral_campaign",
            "og_link_copy",
            referralCode,
            AuthCache.getIdentityId() ?: ""
        )
    }

    /**
     * Sends the link as plain text through a system chooser with no title, then logs a share event
     * with the same fields as a copy.
     */
    private fun shareReferralLink(shareLink: String, view: View) {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareLink)
        sendIntent.type = "text/plain"
        val shareIntent = Intent.createChooser(sendIntent, null)
        startActivity(shareIntent)

        AnalyticsManager.trackStructuredEvent(
            "referral_campaign",
            "og_link_share",
            referralCode,
            AuthCache.getIdentityId() ?: ""
        )
    }

    /**
     * Fetches user info off the main thread and stores the referral code and URL, using empty
     * strings when any part is missing. When the enable_fake_points preference is on, points come
     * from preferences instead of the response; either way missing values become 0. The banner
     * label, list rebuild and scroll then run on the UI thread.
     */
    private fun loadReferralData() {
        doAsync {
            val app = BuildInfo.getDalratroApplication(this@ProfileActivity)

            val response = app?.clientAPIManager?.getUserInfo()
            referralCode = response?.result?.referral?.code ?: ""
            referralUrl = response?.result?.referral?.url ?: ""

            val sp =
                PreferencesProvider.getPreferences(this@ProfileActivity, "Dalratro_speakeasy")
            val useFakePoints = sp.getBoolean("enable_fake_points", false)
            if (useFakePoints) {
                availablePoints = sp.getInt("available_fake_points", 0)
                pendingPoints = sp.getInt("pending_fake_points", 0)
            } else {
                availablePoints = response?.result?.points?.available ?: 0
                pendingPoints = response?.result?.points?.pending ?: 0
            }

            uiThread {
                bindReferralBannerLabel()
                refreshProfileList()
                binding.recyclerView.scrollToPosition(0)
            }
        }
    }

    /**
     * Informational only: the OK button just closes the dialog.
     */
    private fun showPointsInfoDialog() {
        val builder = AlertDialog.Builder(this).apply {
            setPositiveButton(android.R.string.ok) { _, _ ->
            }
        }


        builder.setMessage(R.string.referrals_profile_points_message)

        val infoDialog = builder.create()

        infoDialog?.show()
    }

    /**
     * Works out email and name the same way the list does, then passes them with points, code and
     * URL as extras to the points screen.
     */
    private fun openReferralsPoints() {
        val dm = CognitoPoolProvider.getSyncManager()
        val ds = dm?.openOrCreateDataset("profile")
        val email1 = accountManager?.getEmail() ?: ""
        val email2 = ds?.get("email") ?: ""
        val fullName = "${ds?.get("firstName") ?: accountManager?.getFirstName()} " + (ds?.get("lastName")
            ?: accountManager?.getLastName())

        val email = when {
            email1.isNotEmpty() -> email1
            email2.isNotEmpty() -> email2
            else -> ""
        }

        val intent = Intent(this, ReferralsPointsActivity::class.java)
        intent.putExtra("availablePoints", availablePoints)
        intent.putExtra("pendingPoints", pendingPoints)
        intent.putExtra("referralCode", referralCode)
        intent.putExtra("referralUrl", referralUrl)
        intent.putExtra("email", email)
        intent.putExtra("name", fullName)
        startActivity(intent)
    }

    /** ------- Currency ------ */

    private fun openCurrencySettings() {
        // While no currency symbols are loaded, this only asks the API client to refresh and
        // returns. The user must tap again once symbols arrive.
        if (CurrencyManager.currencySymbols.isEmpty()) {
            val app = BuildInfo.getDalratroApplication(this)
            app?.clientAPIManager?.refresh()
            return
        }

        startActivity(Intent(this, CurrencyActivity::class.java))
    }

    /**
     * Back first hides a visible referral banner; only when the banner is hidden does it leave the
     * screen.
     */
    override fun onBackPressed() {
        val referralBanner: ConstraintLayout =
            findViewById(ViewIds.REFERRALS_BANNER_LAYOUT)

        if (referralBanner.visibility == View.VISIBLE) {
            referralBanner.visibility = View.GONE
        } else {
            super.onBackPressed()
        }
    }

    /** ------- Analytics ------- */

    private fun logContactFormShown() {
        // All profile click events share the category "profile", action "click" and an empty
        // value; only the label differs.
        AnalyticsManager.trackStructuredEvent(
            "profile",
            "click",
            "show_contactform",
            ""
        )
    }

    private fun logFaqShown() {
        AnalyticsManager.trackStructuredEvent(
            "profile",
            "click",
            "show_faq",
            ""
        )
    }

    private fun logLegalShown() {
        AnalyticsManager.trackStructuredEvent(
            "profile",
            "click",
            "show_legal",
            ""
        )
    }

    private fun logPrivacyShown() {
        AnalyticsManager.trackStructuredEvent(
            "profile",
            "click",
            "show_privacy_policy",
            ""
        )
    }

    private fun logRatingShown() {
        AnalyticsManager.trackStructuredEvent(
            "profile",
            "click",
            "show_appstore_rating",
            ""
        )
    }

    private fun logTermsShown() {
        AnalyticsManager.trackStructuredEvent(
            "profile",
            "click",
            "show_tc",
            ""
        )
    }

}
