package com.oblaria.microbus.ble

import com.oblaria.microbus.core.peekPacketType

/** One manufacturer-data frame heard by [BleScanner], with its signal strength and arrival time. */
class IncomingPacket(
    val bytes: ByteArray,
    val rssi: Int,
    receivedAt: Long,
) {
    /** Wall time (ms) the frame was heard. */
    val seenAtMs: Long = receivedAt

    /** The packet type byte, or null when the frame is not one of ours. */
    val packetType: Byte? get() = peekPacketType(bytes)
}
