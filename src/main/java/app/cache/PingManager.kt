/*
 * Stores the last ping response and answers IP-location and capability queries from it. The public
 * methods are @Synchronized on the object, so reads never interleave with the clear-and-replace in
 * setPing.
 */
package app.cache

import app.util2.BuildInfo
import com.dalratro.dalratro.model.ping.PingIpLocationModel
import com.dalratro.dalratro.model.ping.PingResponseModel

object PingManager {

    private var pingResponse: PingResponseModel? = null

    private val TAG = javaClass.simpleName

    private fun logPing() {
        if (BuildInfo.isBetaBuild()) {
            "Ping set: $pingResponse"
        }
    }

    private fun clearPing() {
        pingResponse = null
    }

    @Synchronized
    fun getIpLocation(): PingIpLocationModel? {
        return pingResponse?.result?.ipLocation
    }

    @Synchronized
    fun hasCapability(capability: String) : Boolean {
        // With no stored ping, or no capability list in it, the answer is false.
        return pingResponse?.result?.capabilities?.contains(capability) ?: false
    }

    @Synchronized
    fun setPing(ping: PingResponseModel?) {
        // Clearing first means a ping without a result leaves nothing stored, rather than the
        // previous response.
        clearPing()
        if (ping?.result != null) {
            pingResponse = ping
            logPing()
        }
    }
}
