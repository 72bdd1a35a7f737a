package com.oblaria.microbus.core

import java.nio.ByteBuffer

/**
 * Wire representation of a payment.
 *
 * Wire layout (20 bytes):
 *   offset  size  field
 *   0       2     appId (BE)
 *   2       1     type = 1 (PAYMENT)
 *   3       4     walletId
 *   7       3     packed busId (routeId + vehicleId)
 *  10       2     fare (BE, SYP units)
 *  12       4     timestampSeconds (BE)
 *  16       4     HMAC tag (4 bytes, truncated)
 *
 * Total = 20 bytes.
 */
data class PaymentPacket(
    val walletId: ByteArray,    // 4
    val routeId: Int,           // 0..16383
    val vehicleId: Int,         // 0..1023
    val fare: Int,              // 0..65535 SYP
    val timestampSeconds: Int,  // unix seconds (BE 32-bit)
    val tag: ByteArray          // 4
) {
    /**
     * Checked on every construction, so a decoded packet with an out-of-range field throws
     * IllegalArgumentException here rather than PacketParseException.
     */
    init {
        require(walletId.size == 4)
        require(tag.size == PAYMENT_TAG_LEN)
        require(routeId in 0..Constants.ROUTE_ID_MAX)
        require(vehicleId in 0..Constants.VEHICLE_ID_MAX)
        require(fare in 0..Constants.FARE_MAX)
    }

    /** Encode the full 20-byte PAYMENT packet, including HMAC tag. */
    fun encode(): ByteArray {
        // Body bytes followed by the 4-byte tag, giving the 16 + 4 = 20-byte layout above.
        return writePaymentBody(walletId, routeId, vehicleId, fare, timestampSeconds) + tag
    }

    /** Build the expected ACK frame the receiver should send back. */
    fun expectedAck(busKey: ByteArray): ByteArray = deriveAck(busKey, tag)

    companion object {
        /** Build a packet for sending, tagged with walletKey. */
        fun build(
            walletKey: ByteArray,
            walletId: ByteArray,
            routeId: Int,
            vehicleId: Int,
            fare: Int,
            timestampSeconds: Int
        ): PaymentPacket {
            val body = writePaymentBody(walletId, routeId, vehicleId, fare, timestampSeconds)
            // The tag covers only the body, never itself; decode recomputes it over the same
            // leading bytes.
            val tag = Hmac.truncated(walletKey, body, PAYMENT_TAG_LEN)
            return PaymentPacket(walletId, routeId, vehicleId, fare, timestampSeconds, tag)
        }

        /** Decode + HMAC-verify a 20-byte PAYMENT packet. Throws on
         * HMAC mismatch. */
        fun decode(walletKey: ByteArray, bytes: ByteArray): PaymentPacket {
            // Structural checks run first, so a short or foreign packet fails with its own error
            // before any HMAC work.
            val parsed = decodeUnverified(bytes)

            // Verify HMAC over the body (bytes[0..15]).
            val body = bytes.copyOfRange(0, PAYMENT_BODY_LEN)
            val expectedTag = Hmac.truncated(walletKey, body, PAYMENT_TAG_LEN)
            // Constant-time compare, so response time does not depend on how many leading tag
            // bytes match.
            if (!Hmac.equalsConstantTime(parsed.tag, expectedTag)) {
                throw PacketParseException(PacketParseError.HmacMismatch)
            }
            return parsed
        }

        /** Decode WITHOUT HMAC verification; call decode() with the
         * wallet's key for the actual integrity check. */
        fun decodeUnverified(bytes: ByteArray): PaymentPacket {
            // Only a lower bound: longer input is accepted and bytes past the 20th are ignored.
            if (bytes.size < PAYMENT_TOTAL_LEN) throw PacketParseException(PacketParseError.TooShort)

            val bb = ByteBuffer.wrap(bytes).bigEndian()
            // getShort is signed; masking turns 0xFFFE into 65534 instead of -2.
            val appId = bb.getShort(0).toInt() and 0xFFFF
            if (appId != Constants.APP_IDENTIFIER) throw PacketParseException(PacketParseError.WrongAppIdentifier)

            if (bytes[2] != Constants.PACKET_TYPE_PAYMENT) throw PacketParseException(PacketParseError.WrongType)

            val walletId = bytes.copyOfRange(3, 7)
            val packedBusId = readPackedBusId(bytes, 7)
            // Same unsigned masking: 0x9C40 reads as 40000, not -25536.
            val fare = (bb.getShort(10).toInt() and 0xFFFF)
            val timestampSeconds = bb.getInt(12)
            val tag = bytes.copyOfRange(PAYMENT_BODY_LEN, PAYMENT_TOTAL_LEN)

            return PaymentPacket(
                walletId = walletId,
                routeId = unpackRouteId(packedBusId),
                vehicleId = unpackVehicleId(packedBusId),
                fare = fare,
                timestampSeconds = timestampSeconds,
                tag = tag
            )
        }
    }
}
