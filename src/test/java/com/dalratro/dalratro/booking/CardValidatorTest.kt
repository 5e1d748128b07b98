package com.dalratro.dalratro.booking

import app.payment.CardValidator
import com.dalratro.dalratro.model.PaymentProvider
import com.dalratro.dalratro.model.booking.FieldModel
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Year

/** The card rules the booking form applies before anything is sent. */
class CardValidatorTest {

    private val fiserv = PaymentProvider.Fiserv
    private val ayden = PaymentProvider.Ayden

    /** The expiry-year field as the booking form gets it: this year and the next [span] as options. */
    private fun years(span: Int): FieldModel {
        val now = Year.now().value
        val values = (now..now + span).joinToString(",") { "{\"id\":\"$it\",\"label\":\"$it\"}" }
        return Gson().fromJson("{\"id\":\"expiryYear\",\"type\":\"integer\",\"label\":\"YY\",\"placeholder\":\"YY\",\"values\":[$values]}", FieldModel::class.java)
    }

    @Test
    fun cardNumbersByTypeLengthAndCheckDigit() {
        val v = CardValidator()
        // Before the form names the accepted brands, the card-form provider takes no card.
        assertFalse(v.isValidCardNumber("4111111111111111", fiserv))
        v.setAllowedTypes(listOf("visa", "mastercard", "amex", "discover"))

        for (good in listOf("4111111111111111", "4222222222222", "5555555555554444", "2221000000000009", "378282246310005", "6011111111111117")) {
            assertTrue(good, v.isValidCardNumber(good, fiserv))
        }
        assertFalse(v.isValidCardNumber("4111111111111112", fiserv))      // check digit
        assertFalse(v.isValidCardNumber("37828224631000", fiserv))        // Amex is 15 digits
        assertFalse(v.isValidCardNumber("55555555555544", fiserv))        // Mastercard is 16 digits
        assertFalse(v.isValidCardNumber("4111 1111 1111 1111", fiserv))   // digits only
        assertFalse(v.isValidCardNumber("", fiserv))

        // A brand the form does not list is refused there, but taken by the encrypting provider.
        assertFalse(v.isValidCardNumber("3530111333300000", fiserv))
        assertTrue(v.isValidCardNumber("3530111333300000", ayden))
        // Diners Club: 14 digits only for the 36 and 300-305 ranges.
        assertTrue(v.isValidCardNumber("30569309025904", ayden))
        assertFalse(v.isValidCardNumber("38520000023237", ayden))

        assertEquals(listOf("visa", "mastercard", "amex", "discover", "jcb", "dinersclub", ""),
            listOf("4", "51", "34", "6011", "3530", "36", "9").map { v.cardType(it) })
        assertEquals(listOf(15, 16, 19, 16), listOf("37", "52", "4", "9").map { v.expectedLength(it) })
        assertTrue(v.isValidCvv("123", fiserv) && v.isValidCvv("1234", fiserv) && !v.isValidCvv("12", fiserv))
    }

    @Test
    fun expiryDatesAgainstTheFormsYearsOrThisYear() {
        val v = CardValidator()
        val yy = Year.now().value % 100
        val years = years(15)
        assertTrue(v.isValidExpiryDate(String.format("12/%02d", yy), years, fiserv))
        assertTrue(v.isValidExpiryDate(String.format("01/%02d", yy + 15), years, fiserv))
        assertFalse(v.isValidExpiryDate(String.format("01/%02d", yy + 16), years, fiserv))   // past the last option
        assertFalse(v.isValidExpiryDate(String.format("12/%02d", yy - 1), years, fiserv))    // expired
        assertFalse(v.isValidExpiryDate(String.format("13/%02d", yy + 1), years, fiserv))    // no month 13
        assertFalse(v.isValidExpiryDate(String.format("1/%02d", yy + 1), years, fiserv))     // MM/YY only
        // The encrypting provider checks only that the year has not passed.
        assertTrue(v.isValidExpiryDate(String.format("06/%02d", yy + 30), years, ayden))
        assertFalse(v.isValidExpiryDate(String.format("06/%02d", yy - 1), years, ayden))
    }
}
