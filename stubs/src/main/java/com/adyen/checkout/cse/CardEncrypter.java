// Stand-in for Adyen client-side encryption (com.adyen.checkout:cse). See UnencryptedCard.
package com.adyen.checkout.cse;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in encrypter: it does no cryptography. Each field comes back as an opaque token
 * "cse-standin$" + Base64(value), so a booking form carries values of the shape the payment
 * provider expects while no real card data can be decrypted by anyone but the stand-in server.
 */
public final class CardEncrypter {
    private static final String PREFIX = "cse-standin$";

    private CardEncrypter() {
    }

    /** Throws a RuntimeException, as the library does, when the public key is empty. */
    public static EncryptedCard encryptFields(UnencryptedCard card, String publicKey) {
        if (publicKey == null || publicKey.isEmpty()) {
            throw new IllegalArgumentException("Public key is required");
        }
        return new EncryptedCard(
                token(card.getNumber()),
                token(card.getExpiryMonth()),
                token(card.getExpiryYear()),
                token(card.getCvc()));
    }

    private static String token(String value) {
        if (value == null) {
            return null;
        }
        // Plain Base64 of the UTF-8 bytes: "4111" gives cse-standin$NDExMQ==, and decoding gives
        // the value back, unlike the library's ciphertext.
        return PREFIX + Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }
}
