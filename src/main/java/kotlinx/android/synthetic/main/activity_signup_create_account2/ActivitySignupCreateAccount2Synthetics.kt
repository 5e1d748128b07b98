// Hand-written stand-in for the Kotlin Android Extensions synthetics of
// res/layout/activity_signup_create_account2.xml (that compiler plugin no longer exists on Kotlin 2):
// one property per id the activity uses, each a findViewById.
package kotlinx.android.synthetic.main.activity_signup_create_account2

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.dalratro.dalratro.R
import com.google.android.material.textfield.TextInputLayout

/**
 * The same property name is declared for activity_simple_webview, so a file importing both
 * packages gets an ambiguity error. Import only the layout the activity uses.
 */
val Activity.txt_title_page: TextView get() = findViewById(R.id.txt_title_page)
val Activity.firstNameTextLayout: TextInputLayout get() = findViewById(R.id.firstNameTextLayout)
val Activity.lastNameTextLayout: TextInputLayout get() = findViewById(R.id.lastNameTextLayout)
/**
 * Typed as plain View, so only View methods such as click listeners and visibility are reachable
 * without a cast; login_button below is a TextView.
 */
val Activity.signup_button: View get() = findViewById(R.id.signup_button)
val Activity.loading_panel: View get() = findViewById(R.id.loading_panel)
val Activity.login_button: TextView get() = findViewById(R.id.login_button)
val Activity.terms_textview: TextView get() = findViewById(R.id.terms_textview)
val Activity.privacy_textview: TextView get() = findViewById(R.id.privacy_textview)
