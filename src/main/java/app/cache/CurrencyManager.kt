/*
 * Holds the app-wide currency state: the supported codes with their display names, the active
 * currency stored in the "Dalratro_currency" preferences, and the last exchange-rate response.
 * setSupportedCurrencies should run before initCurrency. On first launch, initCurrency picks the
 * locale's currency if it is supported, or "USD" otherwise, and stores it through
 * setActiveCurrency. loadActiveCurrency later restores the stored code. The formatting methods
 * pass the context locale and a currency code to one shared CurrencyFormatter. No field here is
 * guarded against access from several threads.
 */
package app.cache

import android.content.Context
import androidx.core.content.edit
import prefs.PreferencesProvider
import app.util2.AppLogger
import app.util2.ContextUtils
import app.util2.CurrencyFormatter
import com.dalratro.dalratro.model.currency.ExchangeRatesResponseModel
import java.math.BigDecimal
import java.util.Currency
import java.util.Locale

object CurrencyManager {

    private val TAG: String = javaClass.simpleName

    //=============================================================================================
    // Private Properties
    //=============================================================================================

    private var exchangeRateData: ExchangeRatesResponseModel? = null

    /**
     * One instance is used both for formatting prices and for the display names stored in
     * currencySymbols.
     */
    private val priceFormatter = CurrencyFormatter()

    //=============================================================================================
    // Public Properties
    //=============================================================================================

    var currencySymbols = HashMap<String, String>()
        /**
         * Filled only by setSupportedCurrencies, which maps each supported code to the result of
         * getCurrencyDisplayName.
         */
        private set

    /**
     * Currency.getInstance throws IllegalArgumentException for a locale whose country is not a
     * supported ISO 3166 code, such as a language-only locale. In that case the result is "USD",
     * and the error is logged only when showErrors is true.
     */
    fun getCurrencyCodeForLocale(userLocale: Locale, showErrors: Boolean = true) : String {
        return try{
            Currency.getInstance(userLocale).currencyCode
        } catch (e: IllegalArgumentException) {
            if (showErrors) {
                AppLogger.logError(TAG, e.localizedMessage)
            }
            "USD"
        }
    }

    //=============================================================================================
    // Public Properties
    //=============================================================================================

    var supportedCurrencies = ArrayList<String>()
        private set
    var supportedCurrenciesText = ""
        private set
    /**
     * Renames the property getter for Java to activeCurrencyValue, which avoids a JVM signature
     * clash with the explicit getActiveCurrency function below.
     */
    @get:JvmName("activeCurrencyValue")
    var activeCurrency = "USD"
        private set

    /** The active currency code, also read under this name. */
    fun getActiveCurrency(): String = activeCurrency

    /** The supported currency codes. */
    fun getCurrencies(): ArrayList<String> = supportedCurrencies

    /**
     * Formats in the active currency using the context's locale; no conversion is applied to
     * value.
     */
    fun formatPrice(context: Context, value: BigDecimal) : String {
        return priceFormatter.formatCurrency(ContextUtils.getLocale(context), activeCurrency, value)
    }

    fun formatPriceIn(context: Context, value: BigDecimal, currency: String) : String {
        return priceFormatter.formatCurrency(ContextUtils.getLocale(context), currency, value)
    }

    /**
     * For example, 10 USD at an active rate of 0.9 gives 9.0, formatted in the active currency. If
     * no rate is stored for that code, the rate is 0 and the price formats as zero.
     */
    fun formatConvertedPrice(context: Context, priceInUsd: BigDecimal) : String{
        val convertedPrice = priceInUsd.multiply(getActiveExchangeRate())
        return priceFormatter.formatCurrency(ContextUtils.getLocale(context), activeCurrency, convertedPrice)
    }

    /**
     * Returns BigDecimal(0.0) when the data, result, rates map or code is missing, so a caller
     * cannot tell a missing rate from a zero rate.
     */
    fun getExchangeRate(currency: String) : BigDecimal {
        if (exchangeRateData?.result?.rates?.get(currency) != null) {
            return exchangeRateData?.result?.rates?.get(currency)!!
        } else { return BigDecimal(0.0) }
    }

    fun getActiveExchangeRate() : BigDecimal {
        if (exchangeRateData?.result?.rates?.get(activeCurrency) != null) {
            return exchangeRateData?.result?.rates?.get(activeCurrency)!!
        } else { return BigDecimal(0.0) }
    }

    fun loadActiveCurrency(context: Context) {
        // A null preferences object or a missing key both fall back to "USD".
        activeCurrency = PreferencesProvider.getPreferences(context.applicationContext, "Dalratro_currency")?.getString("active_currency", "USD") ?: "USD"
    }

    fun saveActiveCurrency(context: Context) {
        // The androidx edit extension applies the change asynchronously by default, so the stored
        // value may reach disk after this returns.
        PreferencesProvider.getPreferences(context.applicationContext, "Dalratro_currency").edit {
            putString("active_currency", activeCurrency)
        }
    }

    fun setActiveCurrency(context: Context, currency: String) {
        // Setting the code that is already active writes nothing to preferences.
        if (activeCurrency == currency) { return }
        activeCurrency = currency
        saveActiveCurrency(context)
        "activeCurrency is now: $currency"
    }

    fun getExchangeRateData(): ExchangeRatesResponseModel? {
        return exchangeRateData
    }

    /** The same as getExchangeRateData. */
    fun getExchangeRates(): ExchangeRatesResponseModel? = getExchangeRateData()

    fun setExchangeRateData(exchangeRateData: ExchangeRatesResponseModel) {
        CurrencyManager.exchangeRateData = exchangeRateData
    }

    /**
     * Runs only while "initial_launch" is still true. The flag is cleared after the first run. When
     * the locale currency is not supported, "USD" is used. If
     * setSupportedCurrencies has not run yet, the list is empty and "USD" is always chosen.
     */
    fun initCurrency(context: Context) {
        val userCurrency = getCurrencyCodeForLocale(ContextUtils.getLocale(context))
        val prefs = PreferencesProvider.getPreferences(context.applicationContext, "Dalratro_currency")
        // The flag defaults to true when absent, so a fresh install runs the selection once.
        if (prefs.getBoolean("initial_launch", true)) {
            if (supportedCurrencies.contains(userCurrency)) {
                "Found supported currency, will use: $userCurrency"
                // When activeCurrency is already "USD" and "USD" is chosen, setActiveCurrency
                // stores nothing. loadActiveCurrency still yields "USD" through its default.
                setActiveCurrency(context, userCurrency)
                prefs.edit().putBoolean("initial_launch", false).apply()
            } else {
                "Could not find currency in supported currencies list: $userCurrency"
                setActiveCurrency(context, "USD")
                prefs.edit().putBoolean("initial_launch", false).apply()
            }
        }
    }

    fun updateExchangeRates(model: ExchangeRatesResponseModel?) {
        // A null model keeps the previously stored rates.
        model?.let { setExchangeRateData(it) }
    }

    fun setSupportedCurrencies(currencies: ArrayList<String>?) {
        if (currencies != null) {
            // Clearing first drops names for codes that are not in the new list.
            currencySymbols.clear()
            // The caller's list reference is stored as is; a null argument changes nothing.
            supportedCurrencies = currencies
            for (currency in currencies) {
                currencySymbols[currency] = priceFormatter.getCurrencyDisplayName(currency)
            }
            // For example, ["USD", "EUR"] becomes "USD,EUR".
            supportedCurrenciesText = supportedCurrencies.joinToString(",")
            "Setting up supported currencies: $supportedCurrenciesText"
        }
    }
}
