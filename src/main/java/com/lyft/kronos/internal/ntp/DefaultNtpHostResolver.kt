/*
 * Resolves an NTP host name to an address with InetAddress.getByName.
 */
package com.lyft.kronos.internal.ntp

import java.net.InetAddress

class DefaultNtpHostResolver : NtpHostResolver {
  override fun resolve(host: String): InetAddress {
    return InetAddress.getByName(host)
  }
}
