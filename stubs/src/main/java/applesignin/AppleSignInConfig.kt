// Stand-in for the configuration of the Sign in with Apple button library
// (com.willowtreeapps:signinwithapplebutton's SignInWithAppleConfiguration, extended with the
// response type that returns an ID token). It only carries values; nothing is sent.
package applesignin

class AppleSignInConfig private constructor(
    val clientId: String,
    val redirectUri: String,
    val scope: String,
    val responseType: String
) {

    /** What the app asks Apple to share. */
    enum class Scope(val value: String) {
        NAME("name"),
        EMAIL("email"),
        ALL("name email")
    }

    /** What Apple hands back: an authorization code, an ID token, or both. */
    enum class ResponseType(val value: String) {
        CODE("code"),
        ID_TOKEN("id_token"),
        ALL("code id_token")
    }

    class Builder {
        private var clientId: String = ""
        private var redirectUri: String = ""
        private var scope: String = Scope.ALL.value
        private var responseType: String = ResponseType.ALL.value

        fun clientId(clientId: String) = apply { this.clientId = clientId }

        fun redirectUri(redirectUri: String) = apply { this.redirectUri = redirectUri }

        fun scope(scope: Scope) = apply { this.scope = scope.value }

        fun responseType(responseType: ResponseType) = apply { this.responseType = responseType.value }

        fun build() = AppleSignInConfig(clientId, redirectUri, scope, responseType)
    }
}
