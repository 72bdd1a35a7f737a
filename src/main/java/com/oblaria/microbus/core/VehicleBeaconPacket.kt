package com.oblaria.microbus.core

import java.nio.ByteBuffer

/**
 * Vehicle beacon, broadcaster type 3.
 *
 * Wire layout (big-endian, half-open byte ranges):
 *   bytes[0..2]   application ID (0x4D42)
 *   byte 2        broadcaster type (3)
 *   bytes[3..6]   packed bus identifier (routeId 14 bits, vehicleId 10 bits)
 *   bytes[6..8]   fare (16 bits)
 *   byte 8        ackCount (0..3)
 *   bytes[9..]    ackCount x 4-byte ack blocks
 *   last 2 bytes  MAC
 *
 * MAC: HMAC over the body followed by the signing minute (big-endian i32),
 * truncated to 2 bytes. The minute (floor(epochMs / 60_000)) is appended
 * locally on both sides and never transmitted; by default the receiver tries
 * minute, minute-1 and minute+1.
 */
data class VehicleBeaconPacket(
    val routeId: Int,
    val vehicleId: Int,
    /** Stored fare value (0..65535). */
    val fare: Int,
    /** Pending-ack blocks (0..3 of 4 bytes). */
    val acks: List<ByteArray>,
    /** 2-byte truncated MAC. */
    val mac: ByteArray,
) {
    /**
     * Every instance passes these checks, so encode() always fits the fixed layout and a 2-byte
     * MAC.
     */
    init {
        require(mac.size == BEACON_MAC_LEN)
        require(routeId in 0..Constants.ROUTE_ID_MAX)
        require(vehicleId in 0..Constants.VEHICLE_ID_MAX)
        require(fare in 0..Constants.FARE_MAX)
        require(acks.size <= Constants.ACK_BATCH_MAX)
        acks.forEach { require(it.size == ACK_LEN) }
    }

    companion object {
        /** The beacon timestamp: epoch minutes, computed locally, never on the wire. */
        fun epochMinute(nowMs: Long): Int = (nowMs / 60_000).toInt()

        /** Sign a beacon for [busKey] at [nowMs]. [acks] are at most 3 pending 4-byte records. */
        fun build(
            busKey: ByteArray,
            routeId: Int,
            vehicleId: Int,
            fare: Int,
            acks: List<ByteArray> = emptyList(),
            nowMs: Long = System.currentTimeMillis(),
        ): VehicleBeaconPacket {
            // The body is written and signed before init runs, so out-of-range arguments throw
            // only after writeBeaconBody has already seen them.
            return VehicleBeaconPacket(
                routeId, vehicleId, fare, acks,
                macFor(busKey, writeBeaconBody(routeId, vehicleId, fare, acks), epochMinute(nowMs)),
            )
        }

        /** Parse the wire fields WITHOUT checking the MAC. */
        fun decodeUnverified(bytes: ByteArray): VehicleBeaconPacket {
            // 9-byte fixed body + 2-byte MAC
            if (bytes.size < BEACON_HEADER_LEN + BEACON_MAC_LEN) {
                // Fewer than 11 bytes cannot hold the 9-byte fixed body plus the MAC, even with
                // zero acks.
                throw PacketParseException(PacketParseError.TooShort)
            }

            val bb = ByteBuffer.wrap(bytes).bigEndian()

            // getShort is signed, so the mask reads the field as 0..65535.
            val app = bb.getShort(0).toInt() and 0xFFFF
            if (app != Constants.APP_IDENTIFIER) throw PacketParseException(PacketParseError.WrongAppIdentifier)
            if (bytes[2] != Constants.PACKET_TYPE_BEACON) throw PacketParseException(PacketParseError.WrongType)

            // routeId and vehicleId share one 24-bit field at bytes 3..6.
            val packed = readPackedBusId(bytes, 3)
            val routeId = unpackRouteId(packed)
            val vehicleId = unpackVehicleId(packed)

            val fare = bb.getShort(6).toInt() and 0xFFFF

            val ackCount = bytes[8].toInt() and 0xFF
            // An ack count above 3 is reported as TooShort; there is no separate error for it.
            if (ackCount > Constants.ACK_BATCH_MAX) throw PacketParseException(PacketParseError.TooShort)
            // With 2 acks, the MAC starts at 9 + 2*4 = 17 and the packet needs at least 19 bytes.
            val ackEnd = BEACON_HEADER_LEN + ackCount * ACK_LEN
            if (bytes.size < ackEnd + BEACON_MAC_LEN) throw PacketParseException(PacketParseError.TooShort)
            val acks = (0 until ackCount).map { i ->
                val off = BEACON_HEADER_LEN + i * ACK_LEN
                bytes.copyOfRange(off, off + ACK_LEN)
            }

            // The MAC is taken right after the acks, not from the array's end, so bytes past it
            // are ignored here and by verify.
            val mac = bytes.copyOfRange(ackEnd, ackEnd + BEACON_MAC_LEN)
            return VehicleBeaconPacket(routeId, vehicleId, fare, acks, mac)
        }

        /**
         * Verify [bytes] against [busKey] at [nowMs] and return the minute
         * offset that matched (0, then -k/+k for k up to [toleranceMinutes]),
         * or null on mismatch. [decode] is the pass/fail form.
         */
        fun verify(
            busKey: ByteArray,
            bytes: ByteArray,
            nowMs: Long = System.currentTimeMillis(),
            toleranceMinutes: Int = Constants.BEACON_MAC_MINUTE_TOLERANCE,
        ): Int? {
            val packet = decodeUnverified(bytes)
            // This equals ackEnd from decodeUnverified, so the signed body is exactly the bytes
            // before the MAC.
            val bodyLen = BEACON_HEADER_LEN + packet.acks.size * ACK_LEN
            val body = bytes.copyOfRange(0, bodyLen)
            // With nowMs = 125_000, minute is 2 and a tolerance of 1 tries minutes 2, 1 and 3 in
            // that order.
            val minute = epochMinute(nowMs)
            for (k in 0..toleranceMinutes) {
                // Offset 0 is tried once, then -k before +k, so the smallest matching offset is
                // returned.
                val signs = if (k == 0) intArrayOf(0) else intArrayOf(-1, 1)
                for (sign in signs) {
                    val delta = sign * k
                    // Each minute tried is one more 2-byte comparison that a wrong MAC can match
                    // by chance.
                    if (Hmac.equalsConstantTime(packet.mac, macFor(busKey, body, minute + delta))) return delta
                }
            }
            return null
        }

        /**
         * Verify [bytes] against [busKey] at [nowMs] and return the parsed packet.
         *
         * Throws [PacketParseException] if the HMAC doesn't match.
         */
        @Throws(PacketParseException::class)
        fun decode(
            busKey: ByteArray,
            bytes: ByteArray,
            nowMs: Long = System.currentTimeMillis(),
        ): VehicleBeaconPacket {
            // Parse errors surface before the MAC check. The bytes are parsed twice, and the
            // default tolerance always applies.
            if (verify(busKey, bytes, nowMs) == null) throw PacketParseException(PacketParseError.HmacMismatch)
            return decodeUnverified(bytes)
        }

        /** Truncated HMAC over [body] followed by [minute] as a big-endian i32. */
        private fun macFor(busKey: ByteArray, body: ByteArray, minute: Int): ByteArray {
            val minuteBytes = ByteArray(4)
            // This is an absolute put, so the buffer position is not used.
            ByteBuffer.wrap(minuteBytes).bigEndian().putInt(0, minute)
            return Hmac.truncated(busKey, body + minuteBytes, BEACON_MAC_LEN)
        }

    }

    /**
     * True if this beacon carries the given 4-byte ack token, compared in
     * constant time.
     */
    fun carriesAck(ack: ByteArray): Boolean = acks.any { Hmac.equalsConstantTime(it, ack) }

    /** Encode this packet into opaque bytes. */
    fun encode(): ByteArray = writeBeaconBody(routeId, vehicleId, fare, acks) + mac

}
