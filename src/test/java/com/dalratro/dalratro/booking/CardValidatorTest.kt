package com.dalratro.dalratro.booking

import app.payment.CardValidator
import com.dalratro.dalratro.model.PaymentProvider.Ayden
import com.dalratro.dalratro.model.PaymentProvider.Fiserv
import com.dalratro.dalratro.model.booking.FieldModel
import com.google.gson.Gson
import org.junit.Assert.*
import org.junit.Test
import java.time.Year

/** The card rules the booking form applies before anything is sent. */
class CardValidatorTest {

    @Test
    fun cardNumbersByTypeLengthAndCheckDigit() {
        val v = CardValidator()
        // Until the form names the accepted brands, the card-form provider takes no card.
        assertFalse(v.isValidCardNumber("4111111111111111", Fiserv))
        v.setAllowedTypes(listOf("visa", "mastercard", "amex", "discover"))
        for (good in listOf("4111111111111111", "4222222222222", "5555555555554444", "2221000000000009", "378282246310005", "6011111111111117")) {
            assertTrue(good, v.isValidCardNumber(good, Fiserv))
        }
        // Check digit, Amex length 15, Mastercard length 16, digits only, empty.
        for (bad in listOf("4111111111111112", "37828224631000", "55555555555544", "4111 1111 1111 1111", "")) {
            assertFalse(bad, v.isValidCardNumber(bad, Fiserv))
        }
        // A brand the form does not list is refused there but taken by the encrypting provider;
        // Diners Club has 14 digits only in the 36 and 300-305 ranges.
        assertFalse(v.isValidCardNumber("3530111333300000", Fiserv))
        assertTrue(v.isValidCardNumber("3530111333300000", Ayden))
        assertTrue(v.isValidCardNumber("30569309025904", Ayden))
        assertFalse(v.isValidCardNumber("38520000023237", Ayden))

        assertEquals(listOf("visa", "mastercard", "amex", "discover", "jcb", "dinersclub", ""), listOf("4", "51", "34", "6011", "3530", "36", "9").map { v.cardType(it) })
        assertEquals(listOf(15, 16, 19, 16), listOf("37", "52", "4", "9").map { v.expectedLength(it) })
        assertEquals(listOf(false, true, true), listOf("12", "123", "1234").map { v.isValidCvv(it, Fiserv) })
    }

    @Test
    fun expiryDatesAgainstTheFormsYearsOrThisYear() {
        val v = CardValidator()
        val now = Year.now().value
        // The expiry-year field as the form gets it: this year and the next 15 as options.
        val options = (now..now + 15).joinToString(",") { "{\"id\":\"$it\",\"label\":\"$it\"}" }
        val years = Gson().fromJson("{\"id\":\"expiryYear\",\"label\":\"YY\",\"placeholder\":\"YY\",\"values\":[$options]}", FieldModel::class.java)
        fun date(month: String, yearsAhead: Int) = String.format("%s/%02d", month, (now + yearsAhead) % 100)

        assertTrue(v.isValidExpiryDate(date("12", 0), years, Fiserv))
        assertTrue(v.isValidExpiryDate(date("01", 15), years, Fiserv))
        // Past the last option, expired, no month 13, MM/YY only.
        for (bad in listOf(date("01", 16), date("12", -1), date("13", 1), date("1", 1))) {
            assertFalse(bad, v.isValidExpiryDate(bad, years, Fiserv))
        }
        // The encrypting provider checks only that the year has not passed.
        assertTrue(v.isValidExpiryDate(date("06", 30), years, Ayden))
        assertFalse(v.isValidExpiryDate(date("06", -1), years, Ayden))
    }
}
