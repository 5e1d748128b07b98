/*
 * Two-value advice, book or wait, each mapped to a color resource and two string resources read
 * through a Context.
 */
package com.dalratro.dalratro.model.psearch

import android.content.Context
import com.dalratro.dalratro.R

enum class Advice {

    BOOK, WAIT;

    /**
     * Returns a color resource id, not a resolved color.
     */
    fun color() =
            when (this) {
                BOOK -> R.color.w_wanderblu
                WAIT -> R.color.tangerine
            }

    fun action(context: Context): String =
            when (this) {
                BOOK -> context.getString(R.string.chikus_advice_book)
                WAIT -> context.getString(R.string.chikus_advice_wait)
            }

    /**
     * BOOK pairs with the price-increase text, WAIT with the price-decrease text.
     */
    fun content(context: Context): String =
            when (this) {
                BOOK -> context.getString(R.string.chikus_advice_price_increase)
                WAIT -> context.getString(R.string.chikus_advice_price_decrease)
            }

}
