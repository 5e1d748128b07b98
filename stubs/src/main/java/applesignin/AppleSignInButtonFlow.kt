// Stand-in for the Sign in with Apple web flow of com.willowtreeapps:signinwithapplebutton.
// The real button opens Apple's sign-in page in a web view; that service cannot be had here, so
// nothing is sent. A tap on the button signs in the account picked with
// AppleSignInStandIn.choose (accounts are added with addAccount and kept in memory for the life
// of the process); with none picked the flow ends as Cancelled, as when the user closes Apple's
// sheet. ID tokens are unsigned local tokens ("alg": "none", "iss": "local-stand-in").
package applesignin

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentManager
import com.willowtreeapps.signinwithapplebutton.view.SignInWithAppleButton
import org.json.JSONObject
import stubs.LocalJwt
import java.util.Collections
import java.util.UUID

/** Makes a tap on the button run the (stand-in) Apple sign-in and hand its result to callback. */
fun SignInWithAppleButton.setUpSignInWithAppleOnClick(
    fragmentManager: FragmentManager,
    configuration: AppleSignInConfig,
    callback: (AppleSignInResult) -> Unit
) {
    // fragmentManager is ignored here, while the library shows its sign-in web view as a dialog
    // through it. In this stub the tap answers at once, and the callback still arrives later
    // through a post to the main looper.
    setOnClickListener {
        val result = AppleSignInStandIn.signIn(configuration)
        Handler(Looper.getMainLooper()).post { callback(result) }
    }
}

object AppleSignInStandIn {

    /** The sign-ins made, in order, e.g. "signIn a@b.example", "cancelled". */
    @JvmField
    val RECORDED: MutableList<String> = Collections.synchronizedList(ArrayList())

    private class Account(val firstName: String?, val lastName: String?, val subject: String) {
        var authorized = false
    }

    private val accounts = LinkedHashMap<String, Account>()
    private var chosen: String? = null

    /** Adds an Apple ID (e-mail and name) that the local sign-in accepts. */
    @JvmStatic
    @Synchronized
    fun addAccount(email: String, firstName: String?, lastName: String?) {
        if (!accounts.containsKey(email)) {
            accounts[email] = Account(firstName, lastName, UUID.randomUUID().toString())
        }
    }

    /** The account the next taps sign in with, as if picked on Apple's sheet; null cancels. */
    @JvmStatic
    @Synchronized
    fun choose(email: String?) {
        chosen = email
    }

    @JvmStatic
    @Synchronized
    fun clear() {
        accounts.clear()
        chosen = null
        RECORDED.clear()
    }

    @Synchronized
    internal fun signIn(configuration: AppleSignInConfig): AppleSignInResult {
        val email = chosen
        val account = email?.let { accounts[it] }
        if (email == null || account == null) {
            RECORDED.add("cancelled")
            return AppleSignInResult.Cancelled
        }
        RECORDED.add("signIn $email")
        val now = System.currentTimeMillis() / 1000L
        val claims = JSONObject()
            .put("iss", "local-stand-in")
            .put("aud", configuration.clientId)
            .put("sub", account.subject)
            .put("email", email)
            .put("iat", now)
            .put("exp", now + 600L)
        val idToken = LocalJwt.unsigned(claims)
        val code = "c" + UUID.randomUUID().toString().replace("-", "")
        // Apple sends the user's name and e-mail only with the first authorization.
        val user = if (account.authorized) null else JSONObject()
            .put("name", JSONObject().put("firstName", account.firstName).put("lastName", account.lastName))
            .put("email", email)
            .toString()
        account.authorized = true
        return AppleSignInResult.Success(code, idToken, user)
    }
}
