package app.payment

import com.dalratro.dalratro.model.PaymentProvider
import com.dalratro.dalratro.model.booking.FieldModel
import java.math.BigInteger
import java.time.Year

/** Validates payment card numbers, CVVs and expiry dates. */
class CardValidator {

    /**
     * Stays null until setAllowedTypes is called, and while it is null isAllowedType returns
     * false, so every Fiserv card number is rejected.
     */
    private var allowedTypes: Collection<String>? = null

    /**
     * Replaces any earlier list; the list is consulted only on the Fiserv path of
     * isValidCardNumber and is compared against the type strings that cardType returns.
     */
    fun setAllowedTypes(values: Collection<String>) {
        allowedTypes = values
    }

    fun isValidCardNumber(cardNumber: String, paymentProvider: PaymentProvider): Boolean {
        // Parsing as BigInteger rejects letters, spaces and the empty string without a length
        // limit, so 19-digit numbers that overflow Long still pass this step.
        try { BigInteger(cardNumber) }
        catch (n: NumberFormatException) { return false }
        // A number whose prefix matches no known type yields the empty string, which falls through
        // to the else branch below and is rejected.
        val type = cardType(cardNumber)
        // Ayden accepts every detected type, while Fiserv accepts only types present in
        // allowedTypes.
        val allowed = when (paymentProvider) {
            PaymentProvider.Ayden -> true
            PaymentProvider.Fiserv -> isAllowedType(type)
        }
        if (!allowed) return false

        when (type) {
            "mastercard" -> if (cardNumber.length != 16) return false
            "dinersclub" -> {
                // Diners numbers starting with 36 or 300–305 may have 14–19 digits; the 3095 and
                // 38–39 prefixes, which are only in isDinersClubAllPrefix, need 16–19.
                if (isDinersClubPrefix(cardNumber)) {
                    if (cardNumber.length !in 14..19) return false
                } else {
                    if (cardNumber.length !in 16..19) return false
                }
            }
            "unionpay" -> if (cardNumber.length !in 16..19) return false
            "jcb" -> if (cardNumber.length !in 16..19) return false
            "amex" -> if (cardNumber.length != 15) return false
            "visa" -> if (cardNumber.length !in listOf(13, 16, 19)) return false
            "discover" -> if (cardNumber.length !in 16..19) return false
            "maestro" -> if (cardNumber.length !in 12..19) return false
            else -> return false
        }
        // Luhn runs last, after the digit, type and length checks have all passed.
        return isLuhnValid(cardNumber)
    }

    fun isValidCvv(cardCvv: String, paymentProvider: PaymentProvider): Boolean { return cardCvv.length >= 3 }

    fun isValidExpiryMonth(month: String, paymentProvider: PaymentProvider): Boolean {
        // Exactly two characters are required, so "7" fails while "07" passes; "00" and "13" then
        // fail the 1..12 range.
        if (month.length != 2) return false
        try {
            val monthInt = month.toInt()
            if (monthInt !in 1..12) return false
        } catch (n: NumberFormatException) { return false }
        return true
    }

    fun isValidExpiryYear(year: String, cardExpYearField: FieldModel, paymentProvider: PaymentProvider): Boolean {
        if (year.length != 4) return false

        when (paymentProvider) {
            com.dalratro.dalratro.model.PaymentProvider.Ayden -> {
                try {
                    val yearInt = year.toInt()
                    // Only the year is compared with the system clock's year, so any card expiring
                    // in the current year passes whatever its month.
                    val currentYearInt = Year.now().value
                    if (yearInt < currentYearInt) return false
                } catch (n: NumberFormatException) { return false }
                return true
            }
            com.dalratro.dalratro.model.PaymentProvider.Fiserv -> {
                // Fiserv needs a non-empty values list whose first id is not null; the first and
                // last ids bound the year, so the list is taken to be in ascending order.
                if (cardExpYearField.values?.firstOrNull()?.id == null) return false
                try {
                    val yearInt = year.toInt()
                    val minYearInt = cardExpYearField.values!!.first().id.toInt()
                    val maxYearInt = cardExpYearField.values!!.last().id.toInt()
                    if (yearInt < minYearInt) return false
                    if (yearInt > maxYearInt) return false
                } catch (n: NumberFormatException) { return false }
                return true
            }
            else -> return true
        }
    }

    /**
     * Expects five characters in the form MM?YY: indexes 0–1 are the month and 3–4 the year, and
     * the separator at index 2 is not checked.
     */
    fun isValidExpiryDate(cardExpDate: String, cardExpYearField: FieldModel, paymentProvider: PaymentProvider): Boolean {
        if (cardExpDate.length != 5) return false
        val expMonth = cardExpDate.substring(0, 2)
        if (!isValidExpiryMonth(expMonth, paymentProvider)) return false

        val expYear = cardExpDate.substring(3, 5)
        // two-digit year is taken as 20xx
        if (!isValidExpiryYear("20$expYear", cardExpYearField, paymentProvider)) return false
        return true
    }

    /**
     * Returns false when no list was set, so the type must appear in the set collection.
     */
    private fun isAllowedType(cardType: String): Boolean { return allowedTypes?.contains(cardType) ?: false }

    /**
     * The first match wins, so order matters. For example, a number in 622126–622925 is reported
     * as discover, not unionpay, and a 6011 number is reported as discover before Maestro's 56–69
     * range is tried.
     */
    fun cardType(cardNumber: String): String {
        return when {
            isAmex(cardNumber) -> "amex"
            isDiscover(cardNumber) -> "discover"
            isMastercard(cardNumber) -> "mastercard"
            isVisa(cardNumber) -> "visa"
            isDinersClubCard(cardNumber) -> "dinersclub"
            isJcb(cardNumber) -> "jcb"
            isUnionPay(cardNumber) -> "unionpay"
            isMaestro(cardNumber) -> "maestro"
            else -> ""
        }
    }

    private fun isLuhnValid(cardNumber: String): Boolean {
        // digits are counted from the right, so the check digit is never doubled
        val evenNumbers = cardNumber.trim().reversed().filterIndexed{ index, _ -> index % 2 == 0 }
        val evenSum = evenNumbers.fold(0) { acc, num -> acc + (num - '0') }

        // A doubled digit is at most 18, so adding tens and units gives the digit sum, for example
        // 18 becomes 1 + 8 = 9.
        fun sumDigits(num: Int): Int { return num / 10 + num % 10}
        val cNumber = cardNumber.trim().reversed()
        val oddNums = cNumber.filterIndexed { index, _ -> index % 2 == 1 }.map{ (it - '0') * 2 }
        val oddSum = oddNums.map{ sumDigits(it) }.sum()
        // For example, 79927398713 reversed gives undoubled digits 3,7,9,7,9,7 summing to 42 and
        // doubled digits 2,16,6,4,18 whose digit sums total 28; 70 % 10 is 0, so the number is
        // valid.
        return (evenSum + oddSum) % 10 == 0
    }

    private fun startsWithAny(cardNumber: String, prefixes: List<String>): Boolean {
        return prefixes.any{ prefix -> startsWith(cardNumber, prefix) }
    }

    private fun startsWith(cardNumber: String, prefix: String): Boolean {
        return cardNumber.startsWith(prefix)
    }

    /**
     * A range such as 622126–622925 compares the first six digits, while 38–39 compares only the
     * first two. A number shorter than prefixMax's digit count returns false.
     */
    private fun inPrefixRange(cardNumber: String, prefixMin: Int, prefixMax: Int): Boolean {
        // the prefix compared has as many digits as prefixMax
        val minLen = prefixMax.toString().length
        if (cardNumber.isEmpty() || minLen > cardNumber.length) return false

        val prefixStr = cardNumber.substring(0, minLen)
        var prefix = 0
        // A prefix containing a non-digit returns false instead of throwing.
        try { prefix = prefixStr.toInt() }
        catch (n: NumberFormatException) { return false }
        return if (prefixMin <= prefix && prefix <= prefixMax) true else false
    }

    fun isAmexPrefix(cardNumber: String): Boolean {
        val prefixes = listOf("34", "37")
        return startsWithAny(cardNumber, prefixes)
    }

    fun isDinersClubPrefix(cardNumber: String): Boolean {
        return startsWith(cardNumber, "36") || inPrefixRange(cardNumber, 300, 305)
    }

    fun isDinersClubAllPrefix(cardNumber: String): Boolean {
        // This wider check is the one cardType uses to detect Diners Club, while
        // isDinersClubPrefix alone chooses the length rule.
        return isDinersClubPrefix(cardNumber) || startsWith(cardNumber, "3095") || inPrefixRange(cardNumber, 38, 39)
    }

    fun isDiscoverPrefix(cardNumber: String): Boolean {
        val prefixes = listOf("6011", "64", "65")
        // The fixed prefixes and the three six-digit ranges are alternatives, so any one match
        // classifies the number as Discover.
        return startsWithAny(cardNumber, prefixes) || inPrefixRange(cardNumber, 622126, 622925) ||
                inPrefixRange(cardNumber, 624000, 626999) || inPrefixRange(cardNumber, 628200, 628899)
    }

    fun isJcbPrefix(cardNumber: String): Boolean {
        return inPrefixRange(cardNumber, 3528, 3589)
    }

    fun isMaestroPrefix(cardNumber: String): Boolean {
        val prefixes = listOf("50", "6759", "676770", "676774")
        // The 56–69 range overlaps other types, but cardType tests Maestro last, so it only
        // catches numbers left unmatched.
        return startsWithAny(cardNumber, prefixes) || inPrefixRange(cardNumber, 56, 69)
    }

    fun isMastercardPrefix(cardNumber: String): Boolean {
        // The first range compares two digits and the second compares four, so both 5105… and
        // 2221… match.
        return inPrefixRange(cardNumber, 51, 55) || inPrefixRange(cardNumber, 2221, 2720)
    }

    fun isUnionPayPrefix(cardNumber: String): Boolean {
        val prefixes = listOf("62", "81")
        return startsWithAny(cardNumber, prefixes)
    }

    fun startsWithFour(cardNumber: String): Boolean {
        return startsWith(cardNumber, "4")
    }

    fun isAmex(cardNumber: String): Boolean { return isAmexPrefix(cardNumber) }
    fun isDinersClubCard(cardNumber: String): Boolean { return isDinersClubAllPrefix(cardNumber) }
    fun isDiscover(cardNumber: String): Boolean { return isDiscoverPrefix(cardNumber) }
    fun isJcb(cardNumber: String): Boolean { return isJcbPrefix(cardNumber) }
    fun isMaestro(cardNumber: String): Boolean { return isMaestroPrefix(cardNumber) }
    fun isMastercard(cardNumber: String): Boolean { return isMastercardPrefix(cardNumber) }
    fun isUnionPay(cardNumber: String): Boolean { return isUnionPayPrefix(cardNumber) }
    fun isVisa(cardNumber: String): Boolean { return startsWithFour(cardNumber) }
    /**
     * Tests types in its own order, separate from cardType and from the length rules in
     * isValidCardNumber. It returns a single figure per type, with 19 for the remaining known
     * types and 16 when nothing matches.
     */
    fun expectedLength(cardNumber: String): Int {
        return if (isAmex(cardNumber)) 15
        else if (isDiscover(cardNumber)) 19
        else if (isMastercard(cardNumber)) 16
        else if (isVisa(cardNumber) || isDinersClubCard(cardNumber) || isJcb(cardNumber) || isUnionPay(cardNumber) || isMaestro(cardNumber)) 19
        else 16 // default for unknown types
    }
}
