// Stand-in for Adyen client-side encryption (com.adyen.checkout:cse), a payment service that
// cannot be had here. Same names as the library; the values are only held, never sent anywhere.
package com.adyen.checkout.cse;

/** The card fields to encrypt, built with {@link Builder}. */
public final class UnencryptedCard {
    private final String number;
    private final String expiryMonth;
    private final String expiryYear;
    private final String cvc;

    private UnencryptedCard(String number, String expiryMonth, String expiryYear, String cvc) {
        this.number = number;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.cvc = cvc;
    }

    public String getNumber() { return number; }
    public String getExpiryMonth() { return expiryMonth; }
    public String getExpiryYear() { return expiryYear; }
    public String getCvc() { return cvc; }

    public static final class Builder {
        private String number;
        private String expiryMonth;
        private String expiryYear;
        private String cvc;

        public Builder setNumber(String number) { this.number = number; return this; }
        public Builder setExpiryMonth(String expiryMonth) { this.expiryMonth = expiryMonth; return this; }
        public Builder setExpiryYear(String expiryYear) { this.expiryYear = expiryYear; return this; }
        public Builder setCvc(String cvc) { this.cvc = cvc; return this; }

        /** Like the library, a card without a number or with a half-given expiry date is rejected. */
        public UnencryptedCard build() {
            if (number == null || number.isEmpty()) {
                throw new IllegalStateException("Card number is required");
            }
            if ((expiryMonth == null || expiryMonth.isEmpty()) != (expiryYear == null || expiryYear.isEmpty())) {
                throw new IllegalStateException("Both expiry month and year are required");
            }
            return new UnencryptedCard(number, expiryMonth, expiryYear, cvc);
        }
    }
}
