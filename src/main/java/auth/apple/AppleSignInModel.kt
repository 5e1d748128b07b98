/*
 * Result of an Apple sign-in: authorization code, ID token and optional user.
 */
package auth.apple

data class AppleSignInModel(
    val authorizationCode: String,
    val idToken: String,
    val user: AppleUser?
)
