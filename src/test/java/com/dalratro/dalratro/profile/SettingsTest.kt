package com.dalratro.dalratro.profile

import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.account.CognitoPoolProvider
import app.cache.CurrencyManager
import app.epoxy.models.ViewIds
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.model.booking.OptionsModel
import com.dalratro.dalratro.profile.ProfileNav.click
import com.dalratro.dalratro.profile.ProfileNav.clickRow
import com.dalratro.dalratro.profile.ProfileNav.error
import com.dalratro.dalratro.profile.ProfileNav.texts
import com.dalratro.dalratro.profile.ProfileNav.type
import com.dalratro.dalratro.profile.ui.BillingInfoActivity
import com.dalratro.dalratro.profile.ui.ChangeNameActivity
import com.dalratro.dalratro.profile.ui.ChangePasswordActivity
import com.dalratro.dalratro.profile.ui.CurrencyActivity
import com.dalratro.dalratro.profile.ui.IntercomActivity
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import io.intercom.android.sdk.Intercom
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import prefs.PreferencesProvider
import stubs.server.ApiServer

/** Issue 11, jobs 2 to 6: name, password, billing info, currency and contact, from the profile screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class SettingsTest {
    private lateinit var server: ApiServer

    @Before fun setUp() { server = TestBackend.start() }

    @After fun tearDown() {
        CurrencyManager.setActiveCurrency(org.robolectric.RuntimeEnvironment.getApplication(), "USD")
        server.stop()
    }

    /**
     * After sign-in the app fetches the locality file from its fixed static host, which the tests
     * cannot reach; the same file is loaded from the replacement server with the app's own call.
     */
    private fun loadLocality() {
        val app = org.robolectric.RuntimeEnvironment.getApplication() as com.dalratro.dalratro.DalratroApplication
        Thread { app.clientAPIManager.getLocality(server.rootUrl() + "s3/data/en/locality.json", true) }
            .apply { start(); join() }
    }

    private fun profileDataset() = CognitoPoolProvider.getSyncManager().openOrCreateDataset("profile")

    private fun text(a: android.app.Activity, layoutId: Int) =
        a.findViewById<com.dalratro.dalratro.common.layout.CustomTextInputLayout>(layoutId).editText!!.text.toString()

    @Test
    fun changeNameSavesToTheProfileDatasetAndAutofill() {
        val profile = ProfileNav.openProfileFromLauncher()
        ProfileNav.logInWithEmail(profile, "alice@example.com", "alice-pass")
        clickRow(profile.get(), "Name")
        val change = ProfileNav.next(profile.get(), ChangeNameActivity::class.java).get()
        assertEquals("", text(change, ViewIds.firstNameLayout))
        type(change, ViewIds.firstNameLayout, "Alice")
        type(change, ViewIds.lastNameLayout, "Walker")
        click(change, ViewIds.saveButton)
        TestBackend.waitUntil { change.isFinishing }
        assertEquals("Walker", profileDataset().get("lastName"))
        assertEquals("Alice", PreferencesProvider.getPreferences(change, "Dalratro_autofill_settings").getString("firstname", ""))
        assertEquals("Walker", PreferencesProvider.getPreferences(change, "Dalratro_passengerinfo_settings")
            .getString("primaryPassengerSection.primaryPassengerLastName", ""))

        val shown = ProfileNav.comeBack(profile)
        TestBackend.waitUntil { texts(shown).count { it == "Alice Walker" } == 2 }   // summary and Name row
        clickRow(shown, "Name")
        val again = ProfileNav.next(shown, ChangeNameActivity::class.java).get()
        assertEquals("Alice", text(again, ViewIds.firstNameLayout))
    }

    @Test
    fun changePasswordChecksBothFieldsAndTheCurrentPassword() {
        val profile = ProfileNav.openProfileFromLauncher()
        ProfileNav.logInWithEmail(profile, "alice@example.com", "alice-pass")
        clickRow(profile.get(), "Password")
        val change = ProfileNav.next(profile.get(), ChangePasswordActivity::class.java).get()
        click(change, ViewIds.saveButton)
        assertEquals("The password is not correct.", error(change, ViewIds.oldPasswordInput))
        type(change, ViewIds.oldPasswordInput, "wrong-pass")
        type(change, ViewIds.newPasswordInput, "new")
        click(change, ViewIds.saveButton)
        assertNull(error(change, ViewIds.oldPasswordInput))
        assertEquals("Use at least 6 characters.", error(change, ViewIds.newPasswordInput))
        type(change, ViewIds.newPasswordInput, "alice-new-pass")
        click(change, ViewIds.saveButton)
        TestBackend.waitUntil { error(change, ViewIds.oldPasswordInput) != null }
        assertEquals("The password is not correct.", error(change, ViewIds.oldPasswordInput))
        type(change, ViewIds.oldPasswordInput, "alice-pass")
        click(change, ViewIds.saveButton)
        TestBackend.waitUntil { change.isFinishing }
        assertTrue(CognitoUserPool.RECORDED.last() == "changePassword alice@example.com")
    }

    @Test
    fun billingInfoTakesFreeTextStateWhereTheCountryHasNoneAndIsReadBack() {
        val profile = ProfileNav.openProfileFromLauncher()
        ProfileNav.logInWithEmail(profile, "alice@example.com", "alice-pass")
        loadLocality()
        clickRow(profile.get(), "Billing info")
        val billing = ProfileNav.next(profile.get(), BillingInfoActivity::class.java).get()
        assertNull(billing.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar_actionbar).menu.findItem(R.id.action_skip))
        val country = billing.findViewById<Spinner>(ViewIds.countrySpinner)
        assertEquals("United States", country.selectedItem)
        assertEquals(View.VISIBLE, billing.findViewById<View>(ViewIds.stateSpinnerLayout).visibility)

        select(country, "United Kingdom")
        assertEquals(View.GONE, billing.findViewById<View>(ViewIds.stateSpinnerLayout).visibility)
        assertEquals(View.VISIBLE, billing.findViewById<View>(ViewIds.stateInput).visibility)
        type(billing, ViewIds.streetInput, "10 Downing St")
        type(billing, ViewIds.cityInput, "London")
        type(billing, ViewIds.stateInput, "Greater London")
        type(billing, ViewIds.postalCodeInput, "SW1A 2AA")
        click(billing, ViewIds.saveButton)
        TestBackend.waitUntil { billing.isFinishing }
        assertEquals("GB", profileDataset().get("country"))
        assertEquals("Greater London", profileDataset().get("stateProvince"))
        val autofill = PreferencesProvider.getPreferences(billing, "Dalratro_autofill_settings")
        assertEquals("GB", autofill.getString("country", ""))
        assertEquals("SW1A 2AA", autofill.getString("zipcode", ""))

        val shown = ProfileNav.comeBack(profile)
        TestBackend.waitUntil { texts(shown).contains("10 Downing St") }
        clickRow(shown, "Billing info")
        val again = ProfileNav.next(shown, BillingInfoActivity::class.java).get()
        assertEquals("United Kingdom", again.findViewById<Spinner>(ViewIds.countrySpinner).selectedItem)
        assertEquals("Greater London", text(again, ViewIds.stateInput))
        assertEquals("London", text(again, ViewIds.cityInput))
    }

    @Test
    fun billingStatesFollowTheCountryAndTheStateIdIsStored() {
        val profile = ProfileNav.openProfileFromLauncher()
        ProfileNav.logInWithEmail(profile, "alice@example.com", "alice-pass")
        loadLocality()
        clickRow(profile.get(), "Billing info")
        val billing = ProfileNav.next(profile.get(), BillingInfoActivity::class.java).get()
        val country = billing.findViewById<Spinner>(ViewIds.countrySpinner)
        val state = billing.findViewById<Spinner>(ViewIds.stateSpinner)
        select(country, "Canada")
        assertEquals(listOf("Alberta", "British Columbia", "Ontario", "Quebec"),
            (0 until state.count).map { (state.getItemAtPosition(it) as OptionsModel).name })
        select(country, "Mexico")
        assertEquals("Ciudad de México", (state.getItemAtPosition(0) as OptionsModel).name)
        select(country, "United States")
        state.setSelection((0 until state.count).first { (state.getItemAtPosition(it) as OptionsModel).name == "New York" })
        type(billing, ViewIds.streetInput, "5 Fifth Ave")
        click(billing, ViewIds.saveButton)
        TestBackend.waitUntil { billing.isFinishing }
        assertEquals("US", profileDataset().get("country"))
        assertEquals("NY", profileDataset().get("stateProvince"))

        val shown = ProfileNav.comeBack(profile)
        clickRow(shown, "Billing info")
        val again = ProfileNav.next(shown, BillingInfoActivity::class.java).get()
        ProfileNav.idle()
        assertEquals("New York", (again.findViewById<Spinner>(ViewIds.stateSpinner).selectedItem as OptionsModel).name)
    }

    @Test
    fun currencyListChecksTheActiveOneAndATapSetsIt() {
        val profile = ProfileNav.openProfileFromLauncher()
        TestBackend.waitUntil { CurrencyManager.currencySymbols.isNotEmpty() }
        clickRow(profile.get(), "Currency")
        val screen = ProfileNav.next(profile.get(), CurrencyActivity::class.java).get()
        val list = screen.findViewById<RecyclerView>(ViewIds.currencyList)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        val labels = rows.map { it.findViewById<TextView>(ViewIds.currencySymbolCode).text.toString() }
        assertTrue(labels.toString(), labels.contains("US Dollar (USD)") && labels.contains("Euro (EUR)"))
        assertEquals(listOf("US Dollar (USD)"),
            rows.filter { it.findViewById<View>(ViewIds.activeCurrency).visibility == View.VISIBLE }
                .map { it.findViewById<TextView>(ViewIds.currencySymbolCode).text.toString() })

        rows[labels.indexOf("Euro (EUR)")].performClick()
        assertTrue(screen.isFinishing)
        assertEquals("EUR", CurrencyManager.activeCurrency)
        val shown = ProfileNav.comeBack(profile)
        assertTrue(texts(shown).toString(), texts(shown).contains("€"))
    }

    @Test
    fun contactAsksForNameAndEmailFirstThenOpensTheMessenger() {
        val profile = ProfileNav.openProfileFromLauncher().get()
        clickRow(profile, "Contact us")
        val contact = ProfileNav.next(profile, IntercomActivity::class.java).get()
        assertTrue(texts(contact).contains(contact.getString(R.string.contact_main_title)))
        click(contact, ViewIds.startChatButton)
        assertEquals(contact.getString(R.string.contact_missing_title),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        contact.findViewById<TextView>(ViewIds.intercomName).text = "Ann Lee"
        contact.findViewById<TextView>(ViewIds.intercomEmail).text = "ann@example.com"
        click(contact, ViewIds.startChatButton)
        assertTrue(contact.isFinishing)
        assertEquals("displayMessenger", Intercom.RECORDED.last())

        // With the contact stored, the row opens the messenger straight away.
        Intercom.RECORDED.clear()
        clickRow(profile, "Contact us")
        assertNull(shadowOf(profile).nextStartedActivity)
        assertTrue(Intercom.RECORDED.toString(), Intercom.RECORDED.any { it.startsWith("updateUser") && it.contains("Ann Lee") })
        assertEquals("displayMessenger", Intercom.RECORDED.last())
    }

    private fun select(spinner: Spinner, item: String) {
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == item })
        ProfileNav.idle()
    }
}
