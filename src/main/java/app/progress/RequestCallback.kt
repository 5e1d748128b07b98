/*
 * Contract for a request that ends in cancellation, an error or a success.
 */
package app.progress

import com.facebook.FacebookException

interface RequestCallback<RESULT> {
    fun onCancel()
    fun onError(error: FacebookException)
    fun onSuccess(result: RESULT)
}
