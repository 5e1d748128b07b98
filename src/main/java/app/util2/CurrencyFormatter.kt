/*
 * Turns a currency code and an amount into display text, and looks up a currency's name or symbol.
 * All three go through currencyOf, which yields null instead of throwing for a code
 * java.util.Currency does not know, so each caller picks its own fallback rather than failing.
 */
package app.util2

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Formats prices and names currencies with java.util.Currency; unknown codes fall back to the
 * code itself.
 */
class CurrencyFormatter {

    /** [value] in [currencyCode], written the way [locale] writes money. */
    fun formatCurrency(locale: Locale, currencyCode: String, value: BigDecimal): String {
        val format = NumberFormat.getCurrencyInstance(locale)
        val currency = currencyOf(currencyCode)
        // An unknown code such as "XYZ" is formatted as US dollars in the locale's layout, and
        // then the dollar symbol is swapped for the code, so 5 in Locale.US reads "XYZ 5.00".
        if (currency == null) {
            format.currency = Currency.getInstance(Locale.US)
            return format.format(value).replace(format.currency.getSymbol(locale), "$currencyCode ")
        }
        format.currency = currency
        // The digits are pinned to the currency's own count, for example two for EUR and none for
        // JPY. coerceAtLeast turns the -1 that Currency reports for codes without fixed digits
        // into 0.
        format.minimumFractionDigits = currency.defaultFractionDigits.coerceAtLeast(0)
        format.maximumFractionDigits = currency.defaultFractionDigits.coerceAtLeast(0)
        return format.format(value)
    }

    /** The currency's name in the device language, e.g. "Euro". */
    fun getCurrencyDisplayName(currencyCode: String): String =
            currencyOf(currencyCode)?.getDisplayName(Locale.getDefault()) ?: currencyCode

    /** The currency's symbol in the device locale, e.g. "€". */
    fun getCurrencySymbol(currencyCode: String): String =
            currencyOf(currencyCode)?.getSymbol(Locale.getDefault()) ?: currencyCode

    private fun currencyOf(code: String): Currency? =
            try {
                Currency.getInstance(code)
            } catch (e: IllegalArgumentException) {
                null
            }
}
