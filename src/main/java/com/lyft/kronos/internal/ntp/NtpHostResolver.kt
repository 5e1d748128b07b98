/*
 * Declares the single lookup step that turns an NTP host name into an address.
 */
package com.lyft.kronos.internal.ntp

import java.net.InetAddress

/**
 * Finds the address of an NTP host.
 */
interface NtpHostResolver {
  fun resolve(host: String): InetAddress
}
