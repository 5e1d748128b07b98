/*
 * Apple user details; name and email are optional and default to null.
 */
package auth.apple

data class AppleUser(
    val name: AppleUserName? = null,
    val email: String? = null
)
