/*
 * A single callback for when exchange rates finish loading.
 */
package api

/**
 * Told when ClientApiManager.loadExchangeRates has loaded the exchange rates.
 */
interface ExchangeRatesListener {
    fun onExchangeRatesLoaded()
}
