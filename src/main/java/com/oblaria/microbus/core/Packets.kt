package com.oblaria.microbus.core

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Payment body: app id(2)+type(1)+walletId(4)+busId(uint24)+fare(2)+ts(4), no tag. */
const val PAYMENT_BODY_LEN = 16
internal const val PAYMENT_TAG_LEN = 4
internal const val PAYMENT_TOTAL_LEN = PAYMENT_BODY_LEN + PAYMENT_TAG_LEN  // 20
internal const val BEACON_MAC_LEN = 2
/**
 * Offsets: app id 0–1, type 2, bus id 3–5, fare 6–7, ack count 8; acks start at byte 9.
 */
internal const val BEACON_HEADER_LEN = 9  // app id(2)+type(1)+busId(uint24)+fare(2)+ack count(1)
internal const val ACK_LEN = 4                        // one token inside the beacon ack list

internal fun ByteBuffer.bigEndian(): ByteBuffer = order(ByteOrder.BIG_ENDIAN)

/** Reads the packet type byte (3rd byte) if the buffer is addressed to our app, else null. */
fun peekPacketType(bytes: ByteArray): Byte? {
    // Fewer than three bytes cannot hold both the 2-byte identifier and the type byte.
    if (bytes.size < 3) return null
    // The identifier is masked to 16 bits because getShort is signed, and 0x4D42 is compared as an
    // unsigned value.
    val app = ByteBuffer.wrap(bytes).bigEndian().getShort(0).toInt() and 0xFFFF
    if (app != Constants.APP_IDENTIFIER) return null
    return bytes[2]
}

/** Reads a 4-byte wallet id as a number of at most 8 digits and returns its last 4 digits, else null. */
fun walletIdToPhoneLast4(walletId: ByteArray): String? {
    if (walletId.size != 4) return null
    // Four big-endian bytes are read as an unsigned value. For example, 00 98 96 7F gives 9999999,
    // which pads to "09999999" and returns "9999".
    val n = walletId.fold(0L) { acc, byte -> (acc shl 8) or (byte.toLong() and 0xFF) }
    // Values above eight decimal digits return null, since they cannot be read as an 8-digit
    // number.
    if (n > 99_999_999L) return null
    return n.toString().padStart(8, '0').takeLast(4)
}

/** Uppercase hex of the last [n] bytes. */
fun hexShort(bytes: ByteArray, n: Int = 2): String {
    // When [bytes] is no longer than [n], the whole array is printed.
    val slice = if (bytes.size > n) bytes.copyOfRange(bytes.size - n, bytes.size) else bytes
    // %02X prints a negative byte as its unsigned value, so every byte gives two characters; e.g.
    // 12 AB CD with n = 2 gives "ABCD".
    return slice.joinToString("") { "%02X".format(it) }
}

/**
 * Layout: app id 0–1, type 2, wallet id 3–6, bus id 7–9, fare 10–11, timestamp 12–15. The tag is
 * not included.
 */
internal fun writePaymentBody(
    walletId: ByteArray,
    routeId: Int,
    vehicleId: Int,
    fare: Int,
    ts: Int,
): ByteArray {
    val buf = ByteArray(PAYMENT_BODY_LEN)
    val b = ByteBuffer.wrap(buf).bigEndian()
    b.putShort(0, Constants.APP_IDENTIFIER.toShort())
    buf[2] = Constants.PACKET_TYPE_PAYMENT
    // Exactly 4 bytes are copied. A shorter walletId throws, and extra bytes are ignored.
    walletId.copyInto(buf, 3, 0, 4)
    writePackedBusId(buf, 7, packBusId(routeId, vehicleId))
    // The fare is truncated to 16 bits, so values up to [Constants.FARE_MAX] read back unsigned.
    b.putShort(10, fare.toShort())
    // The timestamp occupies bytes 12 to 15, which ends the 16-byte body. The 4-byte tag follows
    // it outside this buffer.
    b.putInt(12, ts)
    return buf
}

/** ack = first 4 bytes of HMAC-SHA256(busKey, tag) ([Hmac.truncated]). */
fun deriveAck(busKey: ByteArray, tag: ByteArray): ByteArray = Hmac.truncated(busKey, tag, ACK_LEN)

/** Beacon body: header (app id, type, packed busId, fare, ack count) followed by each 4-byte ack. */
internal fun writeBeaconBody(routeId: Int, vehicleId: Int, fare: Int, acks: List<ByteArray>): ByteArray {
    // Three acks give 9 + 3 × 4 = 21 bytes; an empty list gives only the 9-byte header with count
    // 0.
    val buf = ByteArray(BEACON_HEADER_LEN + ACK_LEN * acks.size)
    val b = ByteBuffer.wrap(buf).bigEndian()
    b.putShort(0, Constants.APP_IDENTIFIER.toShort())
    buf[2] = Constants.PACKET_TYPE_BEACON
    writePackedBusId(buf, 3, packBusId(routeId, vehicleId))
    // The fare keeps only its low 16 bits, as in the payment body.
    b.putShort(6, fare.toShort())
    // The count is stored in a single byte, so more than 255 acks would wrap around. Each ack must
    // be at least 4 bytes long, or copyInto throws.
    buf[8] = acks.size.toByte()
    acks.forEachIndexed { i, ack -> ack.copyInto(buf, BEACON_HEADER_LEN + i * ACK_LEN, 0, ACK_LEN) }
    return buf
}
