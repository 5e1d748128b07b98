// Stand-in for Adyen client-side encryption (com.adyen.checkout:cse). See UnencryptedCard.
package com.adyen.checkout.cse;

/** The encrypted form of each card field, as CardEncrypter returns it. */
public final class EncryptedCard {
    private final String encryptedCardNumber;
    private final String encryptedExpiryMonth;
    private final String encryptedExpiryYear;
    private final String encryptedSecurityCode;

    EncryptedCard(String encryptedCardNumber, String encryptedExpiryMonth, String encryptedExpiryYear,
                  String encryptedSecurityCode) {
        this.encryptedCardNumber = encryptedCardNumber;
        this.encryptedExpiryMonth = encryptedExpiryMonth;
        this.encryptedExpiryYear = encryptedExpiryYear;
        this.encryptedSecurityCode = encryptedSecurityCode;
    }

    public String getEncryptedCardNumber() { return encryptedCardNumber; }
    public String getEncryptedExpiryMonth() { return encryptedExpiryMonth; }
    public String getEncryptedExpiryYear() { return encryptedExpiryYear; }
    public String getEncryptedSecurityCode() { return encryptedSecurityCode; }
}
