/*
 * Exercises the settings a profile user edits: name, password, billing address, currency and
 * contact, each opened from its profile row. A test logs in through the shared helpers, edits a
 * form, saves and waits for the screen to finish. It then reads the stored result from the profile
 * dataset, from preference files or from recorded calls, and often returns to the profile to see
 * the new value shown. The active currency is process-wide, so it is set back to USD after every
 * test.
 */
package com.dalratro.dalratro.profile

import android.app.Activity
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.account.CognitoPoolProvider
import app.cache.CurrencyManager
import app.epoxy.models.ViewIds
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.dalratro.dalratro.DalratroApplication
import com.dalratro.dalratro.R
import com.dalratro.dalratro.TestBackend
import com.dalratro.dalratro.TestBackend.idle
import com.dalratro.dalratro.model.booking.OptionsModel
import com.dalratro.dalratro.profile.ui.*
import io.intercom.android.sdk.Intercom
import org.junit.*
import org.junit.Assert.*
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import prefs.PreferencesProvider

/** Name, password, billing info, currency and contact, from the profile screen. */
class SettingsTest : ServerTest() {

    /**
     * Without this reset, a currency chosen in one test would carry into the next.
     */
    @After fun usdAgain() = CurrencyManager.setActiveCurrency(RuntimeEnvironment.getApplication(), "USD")

    /**
     * JUnit makes a new instance for each test, so each test opens its own profile screen, and
     * only when it first touches this property.
     */
    private val profile by lazy { openProfileFromLauncher() }

    /** A user logs in and taps [row]; returns the screen of class [cls] it opens. */
    private fun <T : Activity> open(row: String, cls: Class<T>, email: String = "alice@example.com", password: String = "alice-pass"): T {
        // logInWithEmail waits for the Log out row, so the profile has reloaded before the row is
        // clicked.
        logInWithEmail(profile, email, password)
        clickRow(profile.get(), row)
        return next(profile.get(), cls).get()
    }

    /** The app's fixed static host is out of reach here: its locality file comes from the server instead. */
    private fun loadLocality() {
        val api = (RuntimeEnvironment.getApplication() as DalratroApplication).clientAPIManager
        // Runs the request on a worker thread and join waits for it, so the locality data is
        // loaded before the billing screen opens.
        Thread { api.getLocality(server.rootUrl() + "s3/data/en/locality.json", true) }.apply { start(); join() }
    }

    /**
     * The synced dataset the profile forms save to, read back by key.
     */
    private fun dataset() = CognitoPoolProvider.getSyncManager().openOrCreateDataset("profile")

    private fun select(spinner: Spinner, item: String) {
        // State items are OptionsModel and match by name, while country items match by themselves;
        // a missing item makes first throw.
        spinner.setSelection((0 until spinner.count).first {
            spinner.getItemAtPosition(it).let { o -> (o as? OptionsModel)?.name ?: o } == item })
        idle()
    }

    @Test
    fun changeNameSavesToTheProfileDatasetAndAutofill() {
        val change = open("Name", ChangeNameActivity::class.java)
        // On a fresh install no name is stored yet.
        assertEquals("", field(change, ViewIds.firstNameLayout))
        type(change, ViewIds.firstNameLayout, "Alice")
        type(change, ViewIds.lastNameLayout, "Walker")
        click(change, ViewIds.saveButton)
        TestBackend.waitUntil { change.isFinishing }
        // One save writes the dataset and the two autofill preference files, each under its own
        // key.
        assertEquals("Walker", dataset().get("lastName"))
        assertEquals("Alice", PreferencesProvider.getPreferences(change, "Dalratro_autofill_settings").getString("firstname", ""))
        assertEquals("Walker", PreferencesProvider.getPreferences(change, "Dalratro_passengerinfo_settings")
            .getString("primaryPassengerSection.primaryPassengerLastName", ""))

        val shown = comeBack(profile)
        // After the reload the full name appears twice, once in the summary and once in the Name
        // row.
        TestBackend.waitUntil { texts(shown).count { it == "Alice Walker" } == 2 }   // summary and Name row
    }

    @Test
    fun changePasswordChecksBothFieldsAndTheCurrentPassword() {
        // Uses a separate account: pool users outlive a test, and changing the password of the
        // shared account would break later logins with it.
        val change = open("Password", ChangePasswordActivity::class.java, "gina@example.com", "gina-pass")
        click(change, ViewIds.saveButton)
        // Saving with nothing typed flags the current password first.
        assertEquals("The password is not correct.", error(change, ViewIds.oldPasswordInput))
        type(change, ViewIds.oldPasswordInput, "wrong-pass")
        type(change, ViewIds.newPasswordInput, "new")
        click(change, ViewIds.saveButton)
        // The length check on the new password runs before the current password is checked, so the
        // old error clears and only the new one shows.
        assertNull(error(change, ViewIds.oldPasswordInput))
        assertEquals("Use at least 6 characters.", error(change, ViewIds.newPasswordInput))
        type(change, ViewIds.newPasswordInput, "gina-new-pass")
        click(change, ViewIds.saveButton)
        // A long enough new password lets the request reach the pool, which rejects the wrong
        // current password asynchronously.
        TestBackend.waitUntil { error(change, ViewIds.oldPasswordInput) == "The password is not correct." }
        type(change, ViewIds.oldPasswordInput, "gina-pass")
        click(change, ViewIds.saveButton)
        TestBackend.waitUntil { change.isFinishing }
        // The pool records each call, and the last one is the password change for this account.
        assertEquals("changePassword gina@example.com", CognitoUserPool.RECORDED.last())
    }

    @Test
    fun billingStatesFollowTheCountryAndAreSavedAsIdsOrFreeText() {
        loadLocality()
        val billing = open("Billing info", BillingInfoActivity::class.java)
        // Opened from the profile, the form offers no Skip action; the sign-up flow shows one.
        assertNull(billing.findViewById<Toolbar>(R.id.toolbar_actionbar).menu.findItem(R.id.action_skip))
        val country = billing.findViewById<Spinner>(ViewIds.countrySpinner)
        val state = billing.findViewById<Spinner>(ViewIds.stateSpinner)
        fun states() = (0 until state.count).map { (state.getItemAtPosition(it) as OptionsModel).name }
        // Country items are plain strings, and the form starts on United States.
        assertEquals("United States", country.selectedItem)
        select(country, "Canada")
        // Choosing a country reloads the state spinner with that country's states.
        assertEquals(listOf("Alberta", "British Columbia", "Ontario", "Quebec"), states())
        select(country, "United States")
        select(state, "New York")
        type(billing, ViewIds.streetInput, "5 Fifth Ave")
        click(billing, ViewIds.saveButton)
        TestBackend.waitUntil { billing.isFinishing }
        assertEquals("US", dataset().get("country"))
        // The country and the state are stored as codes, not as the names the spinners show.
        assertEquals("NY", dataset().get("stateProvince"))

        // Read back; a country without states takes the state as free text.
        var shown = comeBack(profile)
        TestBackend.waitUntil { texts(shown).contains("5 Fifth Ave") }
        clickRow(shown, "Billing info")
        val again = next(shown, BillingInfoActivity::class.java).get()
        // Reopening the form maps the stored state code back to its name.
        assertEquals("New York", (again.findViewById<Spinner>(ViewIds.stateSpinner).selectedItem as OptionsModel).name)
        select(again.findViewById(ViewIds.countrySpinner), "United Kingdom")
        // United Kingdom has no state list, so the spinner hides and a free-text field takes its
        // place.
        assertEquals(View.GONE, again.findViewById<View>(ViewIds.stateSpinnerLayout).visibility)
        assertEquals(View.VISIBLE, again.findViewById<View>(ViewIds.stateInput).visibility)
        type(again, ViewIds.stateInput, "Greater London")
        type(again, ViewIds.postalCodeInput, "SW1A 2AA")
        click(again, ViewIds.saveButton)
        TestBackend.waitUntil { again.isFinishing }
        assertEquals("GB", dataset().get("country"))
        // A free-text state is stored as typed.
        assertEquals("Greater London", dataset().get("stateProvince"))
        val autofill = PreferencesProvider.getPreferences(again, "Dalratro_autofill_settings")
        assertEquals("GB", autofill.getString("country", ""))
        assertEquals("SW1A 2AA", autofill.getString("zipcode", ""))
        shown = comeBack(profile)
        clickRow(shown, "Billing info")
        assertEquals("Greater London", field(next(shown, BillingInfoActivity::class.java).get(), ViewIds.stateInput))
    }

    @Test
    fun currencyListChecksTheActiveOneAndATapSetsIt() {
        // The currency list loads in the background, so the row is used only after it arrives.
        TestBackend.waitUntil { CurrencyManager.currencySymbols.isNotEmpty() }
        clickRow(profile.get(), "Currency")
        val screen = next(profile.get(), CurrencyActivity::class.java).get()
        val list = screen.findViewById<RecyclerView>(ViewIds.currencyList)
        val labels = textViews(list).filter { it.id == ViewIds.currencySymbolCode }.map { it.text.toString() }
        // Labels read "Name (CODE)": "US Dollar (USD)" yields "USD" by taking what follows the
        // parenthesis and dropping the closing one.
        assertEquals(listOf("CAD", "EUR", "GBP", "MXN", "USD"), labels.map { it.substringAfter('(').dropLast(1) })
        // Only rows laid out on screen are children; the tall test screen fits all five.
        val active = (0 until list.childCount).map { list.getChildAt(it) }
            .filter { it.findViewById<View>(ViewIds.activeCurrency).visibility == View.VISIBLE }
        // Only the USD row shows the active mark, and its texts are its label and symbol.
        assertEquals(listOf("US Dollar (USD)", "$"), active.flatMap { texts(it) })
        // Given the order checked above, labels[1] is the EUR row.
        clickRow(screen, labels[1])
        assertTrue(screen.isFinishing)
        assertEquals("EUR", CurrencyManager.activeCurrency)
        val shown = comeBack(profile)
        assertTrue(texts(shown).toString(), texts(shown).contains("€"))
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    fun aCurrencyChosenWhereTheDeviceOneIsUnsupportedStaysOnTheNextStart() {
        val shown = profile.get()
        TestBackend.waitUntil { CurrencyManager.currencySymbols.isNotEmpty() }
        assertEquals("USD", CurrencyManager.activeCurrency)
        clickRow(shown, "Currency")
        val screen = next(profile.get(), CurrencyActivity::class.java).get()
        clickRow(screen, textViews(screen.window.decorView).first { it.text.endsWith("(EUR)") }.text.toString())
        val api = (RuntimeEnvironment.getApplication() as DalratroApplication).clientAPIManager
        // Refetching the supported currencies, as a later start would, must leave the user's
        // choice in place rather than fall back to USD.
        Thread { api.getSupportedCurrencies(false) }.apply { start(); join() }
        assertEquals("EUR", CurrencyManager.activeCurrency)
    }

    @Test
    fun contactAsksForNameAndEmailFirstThenOpensTheMessenger() {
        clickRow(profile.get(), "Contact us")
        val contact = next(profile.get(), IntercomActivity::class.java).get()
        click(contact, ViewIds.startChatButton)
        // Starting a chat with the name and e-mail empty shows the missing-details dialog instead.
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
        clickRow(profile.get(), "Contact us")
        // Once the name and e-mail are stored, the row starts no screen and goes straight to the
        // messenger, passing the stored name in updateUser.
        assertNull(shadowOf(profile.get()).nextStartedActivity)
        assertTrue(Intercom.RECORDED.toString(), Intercom.RECORDED.any { it.startsWith("updateUser") && it.contains("Ann Lee") })
        assertEquals("displayMessenger", Intercom.RECORDED.last())
    }
}
