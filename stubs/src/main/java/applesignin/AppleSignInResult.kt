// Stand-in for the result type of the Sign in with Apple button library
// (com.willowtreeapps:signinwithapplebutton's SignInWithAppleResult, with the ID token and the
// user JSON that Apple's form-post answer carries).
package applesignin

sealed class AppleSignInResult {

    /**
     * user is Apple's "user" JSON ({"name":{"firstName","lastName"},"email"}), sent only the first
     * time an account signs in to the app; null afterwards.
     */
    class Success(
        val authorizationCode: String,
        val idToken: String,
        val user: String?
    ) : AppleSignInResult()

    class Error(val exception: Throwable) : AppleSignInResult()

    object Cancelled : AppleSignInResult()
}
