/*
 * Stores the last NTP sync result in a SyncResponseCache and rebuilds it as a SyncResponse tied to
 * the device clock. Writes and clears are synchronized on this store, but get reads the three
 * fields without that lock.
 */
package com.lyft.kronos.internal.ntp

import clock.Clock
import clock.SyncResponseCache
import sync.SyncResponseRepository

class SyncResponseStore(
  private val syncResponseCache: SyncResponseCache,
  private val deviceClock: Clock
) : SyncResponseRepository {
  override fun save(response: NtpClient.SyncResponse) {
    synchronized(this) {
      syncResponseCache.responseTime = response.responseTime
      syncResponseCache.roundtripDelay = response.roundtripDelay
      syncResponseCache.offset = response.offset
    }
  }
  override fun clear() {
    synchronized(this) {
      syncResponseCache.clear()
    }
  }
  override fun get(): NtpClient.SyncResponse? {
    val responseTime = syncResponseCache.responseTime
    val roundtripDelay = syncResponseCache.roundtripDelay
    val offset = syncResponseCache.offset
    // A roundtrip delay of zero counts as no stored response, so get returns null.
    return if (roundtripDelay == 0L) {
      null
    } else {
      NtpClient.SyncResponse(
        responseTime,
        roundtripDelay,
        offset,
        deviceClock
      )
    }
  }
}
