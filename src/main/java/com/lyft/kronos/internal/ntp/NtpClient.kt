/*
 * Wraps the result of one NTP exchange in SyncResponse, which carries its timings together with
 * the device clock they were measured against.
 */
package com.lyft.kronos.internal.ntp

import clock.Clock

class NtpClient {
  /**
   * One NTP answer: when it arrived, how long the exchange took and the offset of the server's
   * clock from the device clock, all in milliseconds.
   */
  class SyncResponse(
    val responseTime: Long,
    val roundtripDelay: Long,
    val offset: Long,
    val deviceClock: Clock
  )
}
