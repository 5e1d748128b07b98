/*
 * The NTP exchange gets its socket and both packets through these methods rather than constructing
 * them; a send packet carries an address and port, a receive packet only a buffer.
 */
package com.lyft.kronos.internal.ntp

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * Makes the UDP socket and packets of an NTP exchange.
 */
interface NtpSocketFactory {
  fun createReceivePacket(buffer: ByteArray): DatagramPacket
  fun createSendPacket(buffer: ByteArray, address: InetAddress, port: Int): DatagramPacket
  fun createSocket(): DatagramSocket
}
