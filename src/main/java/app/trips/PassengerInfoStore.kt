/*
 * Keeps passenger details in one shared preferences file, keyed by each form field's id, so
 * booking forms can be prefilled. Values are read through getPassengerInfo or getFieldValue. They
 * are written either one field at a time by setFieldValue or in one batch by saveDataset, which
 * copies a Cognito Sync profile dataset onto the form's field ids. All four methods open the same
 * named preferences file through PreferencesProvider, so a key written by one is the key the
 * others read. Card, border document and sensitive fields are not written here, and sensitive
 * fields always read back as empty.
 */
package app.trips

import android.annotation.SuppressLint
import android.content.Context

import com.amazonaws.mobileconnectors.cognito.Dataset
import com.dalratro.dalratro.model.booking.FieldModel

import prefs.PreferencesProvider

/**
 * A class that is used to access the local data store, in particular access saved passenger information.
 *
 */
class PassengerInfoStore {

    companion object {

        /**
         * Retrieves a value from the local data store.
         *
         * @param context current context
         * @param id The key whose associated value is a String to be returned
         *
         * @return The user's saved information or empty string if no mapping of the desired type exists for the key.
         */
        fun getPassengerInfo(context: Context, id: String): String {
            val preferences = PreferencesProvider.getPreferences(context, "Dalratro_passengerinfo_settings")
            // The default covers a missing key and the elvis turns a platform-typed null into an
            // empty string; a value stored under the key as another type makes getString throw
            // ClassCastException.
            return preferences.getString(id, "") ?: ""
        }

        /**
         * Retrieves a value from the local data store and pass it to the field.
         *
         * @param context current context
         * @param currentField field model
         *
         * @return String value associated with the key, or empty string if the field is sensitive or no mapping of the desired type exists for the key.
         */
        fun getFieldValue(context: Context, currentField: FieldModel): String {
            // Sensitive fields get an empty string before the store is even opened, so a value
            // saved under the same id is never returned for them.
            if (currentField.sensitive) {
                return ""
            }
            val preferences = PreferencesProvider.getPreferences(context, "Dalratro_passengerinfo_settings")
            val tripValue = preferences.getString(currentField.id, "") ?: ""
            "Get - tag: ${currentField.id} value: $tripValue"
            return tripValue
        }

        /**
         * Insert or update the value in the local data store, unless the field holds card,
         * border document or other sensitive data.
         *
         * @param context current context
         * @param currentField field model
         * @param value The String value to be associated with the key
         */
        @SuppressLint("ApplySharedPref")
        fun setFieldValue(context: Context, currentField: FieldModel, value: String) {
            val tag = currentField.id
            "Set - tag: $tag value: $value"
            // Fields whose id contains any of these fragments, or that are flagged sensitive, are
            // dropped without any write; the test is a case-sensitive substring match, so an id
            // such as paymentSection.cardNumber is skipped.
            if (tag.contains("encryptedCardSection") ||
                    tag.contains("creditCardSection") ||
                    tag.contains("encryptedExpiryMonth") ||
                    tag.contains("encryptedExpiryYear") ||
                    tag.contains("encryptedCardNumber") ||
                    tag.contains("encryptedSecurityCode") ||
                    tag.contains("cardType") ||
                    tag.contains("cardNumber") ||
                    tag.contains("cvv") ||
                    tag.contains("expiryMonth") ||
                    tag.contains("expiryYear") ||
                    tag.contains("PassengerBorderDocumentSection") ||
                    currentField.sensitive) {
                return
            } else {
                val preferences = PreferencesProvider.getPreferences(context, "Dalratro_passengerinfo_settings")
                val editor = preferences.edit()
                // Trimming strips leading and trailing characters up to and including the space
                // character, so "  ABC \n" is stored as "ABC"; apply writes the change
                // asynchronously.
                editor.putString(tag, value.trim { it <= ' ' })
                editor.apply()
            }
        }

        /**
         * This method accepts user profile dataset from Amazon Cognito Sync service and save it to the data store
         *
         * @param context current context
         * @param dataset dataset from cognito
         */
        @JvmStatic
        @SuppressLint("ApplySharedPref")
        fun saveDataset(context: Context?, dataset: Dataset?) {
            // A null context or dataset leaves the store untouched.
            if (context == null || dataset == null) {
                return
            }

            val preferences = PreferencesProvider.getPreferences(context, "Dalratro_passengerinfo_settings")
            val editor = preferences.edit()

            // Each profile value is written only when present, so a missing key keeps whatever the
            // store already held; names go under both the primary passenger id and the plain id so
            // either form field is prefilled.
            val firstName = dataset["firstName"]
            if (firstName != null) {
                editor.putString("primaryPassengerSection.primaryPassengerFirstName", firstName)
                editor.putString("firstName", firstName)
            }

            val lastName = dataset["lastName"]
            if (lastName != null) {
                editor.putString("primaryPassengerSection.primaryPassengerLastName", lastName)
                editor.putString("lastName", lastName)
            }

            val phone = dataset["phone"]
            if (phone != null) {
                editor.putString("phoneNumber", phone)
            }

            val street = dataset["street"]
            if (street != null) {
                editor.putString("streetAddress", street)
            }

            val street2 = dataset["street2"]
            if (street2 != null) {
                editor.putString("streetAddress2", street2)
            }

            val country = dataset["country"]
            if (country != null) {
                editor.putString("country", country)
            }

            val city = dataset["city"]
            if (city != null) {
                editor.putString("city", city)
            }

            val stateProvince = dataset["stateProvince"]
            if (stateProvince != null) {
                editor.putString("stateProvince", stateProvince)
            }

            val postalCode = dataset["postalCode"]
            if (postalCode != null) {
                editor.putString("postalCode", postalCode)
            }

            val email = dataset["email"]
            if (email != null) {
                editor.putString("email", email)
                // The email is copied into confirmEmail as well, so the confirmation field starts
                // out matching.
                editor.putString("confirmEmail", email)
            }

            // commit writes all collected edits together and blocks until they are stored, so the
            // values are readable as soon as this returns.
            editor.commit()
        }
    }
}
