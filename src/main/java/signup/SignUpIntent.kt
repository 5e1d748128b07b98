/*
 * Builds an Intent for SignUpActivity2 carrying email and password as "email" and "password"
 * extras.
 */
package signup

import android.content.Context
import android.content.Intent

import com.dalratro.dalratro.profile.ui.SignUpActivity2

fun Context.signUpIntent(email: String, password: String): Intent = Intent(this, SignUpActivity2::class.java).apply {
    putExtra("email", email)
    putExtra("password", password)
}
