/*
 * Loads the native "dalratro" library whenever a KeyManager is built, and the companion keeps one
 * shared instance that getInstance returns. Each getter takes the string from its matching native
 * function, Base64-decodes it and reads the bytes as UTF-8 text.
 */
package com.dalratro.dalratro.common

import java.util.Base64

/**
 * Provides service keys that the native "dalratro" library holds Base64-encoded.
 */
class KeyManager {
    private val decoder: Base64.Decoder

    private external fun mAppCenterKey(): String

    private external fun mAydenId(): String
    private external fun mCognitoClientProdId(): String
    private external fun mCognitoClientQAId(): String
    private external fun mIntercomId(): String
    private external fun mIntercomKey(): String

    fun getPublicKey(): String {
        return "10001|YOUR_ADYEN_PUBLIC_KEY_MODULUS"
    }

    /**
     * This must run before any getter, because the external functions link only after the library
     * is loaded; otherwise they throw UnsatisfiedLinkError.
     */
    init {
        System.loadLibrary("dalratro")

        decoder = Base64.getDecoder()
    }

    fun getAppCenterKey() : String{
        // If the native string is not valid Base64, decode throws IllegalArgumentException and
        // nothing is returned.
        return String(decoder.decode((mAppCenterKey())), Charsets.UTF_8)
    }

    fun getCognitoClientProdId() : String{
        return String(decoder.decode((mCognitoClientProdId())), Charsets.UTF_8)
    }

    fun getCognitoClientQAId() : String{
        return String(decoder.decode((mCognitoClientQAId())), Charsets.UTF_8)
    }

    fun getIntercomId() : String{
        return String(decoder.decode((mIntercomId())), Charsets.UTF_8)
    }

    fun getIntercomKey() : String{
        return String(decoder.decode((mIntercomKey())), Charsets.UTF_8)
    }


    companion object {
        private val instance = KeyManager()

        fun getInstance() : KeyManager {
            return instance
        }
    }
}
