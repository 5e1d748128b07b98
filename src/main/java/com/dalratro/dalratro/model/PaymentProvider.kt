/*
 * A closed set of payment providers, each a singleton object, so when-expressions over it can be
 * exhaustive.
 */
package com.dalratro.dalratro.model

sealed class PaymentProvider {
    object Fiserv : PaymentProvider()
    object Ayden : PaymentProvider()

}
