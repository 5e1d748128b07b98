package auth.apple

/**
 * The "name" object Apple sends with a first sign-in: {"firstName": "...", "lastName": "..."}.
 * Either part may be missing.
 */
data class AppleUserName(
    val firstName: String? = null,
    val lastName: String? = null
)
