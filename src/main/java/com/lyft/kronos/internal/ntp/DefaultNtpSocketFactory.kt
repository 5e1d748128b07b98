/*
 * Creates UDP sockets and packets for NTP exchanges with DatagramSocket and DatagramPacket. Each
 * packet spans its whole buffer.
 */
package com.lyft.kronos.internal.ntp

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

class DefaultNtpSocketFactory : NtpSocketFactory {

  override fun createReceivePacket(buffer: ByteArray): DatagramPacket {
    return DatagramPacket(buffer, buffer.size)
  }

  override fun createSendPacket(buffer: ByteArray, address: InetAddress, port: Int): DatagramPacket {
    return DatagramPacket(buffer, buffer.size, address, port)
  }

  /**
   * DatagramSocket() binds to any free local port.
   */
  override fun createSocket(): DatagramSocket {
    return DatagramSocket()
  }
}
