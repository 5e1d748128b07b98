/*
 * Pairs a base string with a map of BigDecimal values keyed by string; Serializable.
 */
package com.dalratro.dalratro.model.currency

import java.io.Serializable
import java.math.BigDecimal
import java.util.HashMap

data class ExchangeRatesModel(val base: String, val rates: HashMap<String, BigDecimal>) : Serializable
