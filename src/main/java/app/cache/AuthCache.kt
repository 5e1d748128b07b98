/*
 * Holds one authentication response in memory and hands out its identity id, session id and token,
 * with every public method synchronized on the object. store always clears first and keeps the new
 * response only when it and its result are non-null. While nothing is held, the session id and
 * token getters return an empty string and the identity id getter returns null.
 */
package app.cache

import app.util2.BuildInfo
import com.dalratro.dalratro.model.auth.AuthResponseModel

object AuthCache {
  private val TAG = AuthCache::class.java.simpleName

  private var authResponse: AuthResponseModel? = null

  init {
    clear()
  }

  private fun logAuthDetails() {
    if (BuildInfo.isBetaBuild()) {
      // The messages are only built; nothing writes them out
      "Token: ${authResponse?.result?.token}"
      "Exp: ${authResponse?.result?.exp}"
      "Iat: ${authResponse?.result?.iat}"
      "SessionId: ${authResponse?.result?.sessionId}"
      "IdentitiyId: ${authResponse?.result?.identityId}"
    }
  }

  @Synchronized
  fun getIdentityId(): String? {
    return authResponse?.result?.identityId
  }

  @Synchronized
  fun getSessionId(): String {
    return authResponse?.result?.sessionId ?: ""
  }

  @Synchronized
  fun getToken(): String {
    return authResponse?.result?.token ?: ""
  }

  @Synchronized
  fun clear() {
    authResponse = null
  }

  @Synchronized
  fun store(response: AuthResponseModel?) {
    clear()

    // Because clear ran just above, a null response or one without a result leaves the cache empty
    // instead of keeping the previous login.
    if (response == null || response.result == null) {return}

    authResponse = response
    logAuthDetails()
  }
}
