/*
 * Declares storage for one NTP sync response that can be saved, cleared and read back.
 */
package sync

import com.lyft.kronos.internal.ntp.NtpClient

/**
 * Stores the last NTP answer; get() gives null while none is stored.
 */
interface SyncResponseRepository {
  fun save(response: NtpClient.SyncResponse)
  fun clear()
  fun get(): NtpClient.SyncResponse?
}
