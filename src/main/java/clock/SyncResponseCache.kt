/*
 * Stores the time, delay and offset of one time-sync answer for reuse.
 */
package clock

/**
 * Keeps the fields of the last NTP answer; clear() empties it.
 */
interface SyncResponseCache {
  var responseTime: Long
  var roundtripDelay: Long
  var offset: Long
  fun clear()
}
