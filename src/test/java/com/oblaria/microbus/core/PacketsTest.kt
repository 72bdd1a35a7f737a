/*
 * Pins the byte layout of payment and vehicle beacon frames and the checks made on them. Payments
 * are built and decoded with a wallet key, and beacons with a bus key checked against the minute
 * of a given clock time. The decodeUnverified paths take no key and refuse frames by length, app
 * id or type. The ack test joins the two frame types: the bus derives an ack from a heard
 * payment's tag, and the passenger's expectation has to find that ack in the next beacon.
 */
package com.oblaria.microbus.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class PacketsTest {
    private val walletKey = ByteArray(16) { 7 }
    private val busKey = ByteArray(16) { 9 }
    private val walletId = byteArrayOf(1, 2, 3, 4)
    /**
     * 1_700_000_000 seconds is 20 seconds past a whole minute, so shifting by 60,000 ms lands well
     * inside the neighbouring minute.
     */
    private val t = 1_700_000_000_000L // 12:53:20 UTC, mid-minute

    private fun payment() = PaymentPacket.build(walletKey, walletId, 12, 3, 500, 0x01020304)

    /**
     * Returns the reason carried by the PacketParseException that block throws. fail aborts the
     * test when nothing is thrown, and the throw after it only satisfies the return type.
     */
    private fun reason(block: () -> Unit): PacketParseError {
        try { block() } catch (e: PacketParseException) { return e.reason }
        fail("expected PacketParseException"); throw AssertionError()
    }

    private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    @Test fun paymentEncodesTheWireLayoutAndDecodesWithItsWalletKey() {
        val bytes = payment().encode()
        // The fields take 2 + 1 + 4 + 3 + 2 + 4 = 16 bytes, and only these are compared; the last
        // four bytes of the 20 are not.
        assertEquals(20, bytes.size)
        // app id 4D42, type 1, wallet id, busId (12 << 10 | 3), fare 500, timestamp
        assertArrayEquals(hex("4D42" + "01" + "01020304" + "003003" + "01F4" + "01020304"), bytes.copyOf(16))
        val back = PaymentPacket.decode(walletKey, bytes)
        assertArrayEquals(walletId, back.walletId)
        assertEquals(listOf(12, 3, 500, 0x01020304), listOf(back.routeId, back.vehicleId, back.fare, back.timestampSeconds))
    }

    @Test fun paymentHmacRejectsOtherKeyAndTamperedBody() {
        val bytes = payment().encode()
        assertEquals(PacketParseError.HmacMismatch, reason { PaymentPacket.decode(ByteArray(16) { 8 }, bytes) })
        // Fare starts at offset 2 + 1 + 4 + 3 = 10, so offset 11 is its low byte, and the body no
        // longer matches its MAC.
        bytes[11] = (bytes[11] + 1).toByte() // fare
        assertEquals(PacketParseError.HmacMismatch, reason { PaymentPacket.decode(walletKey, bytes) })
    }

    @Test fun paymentRejectsShortForeignAndWrongTypeFrames() {
        val bytes = payment().encode()
        assertEquals(PacketParseError.TooShort, reason { PaymentPacket.decodeUnverified(bytes.copyOf(19)) })
        assertEquals(PacketParseError.WrongAppIdentifier,
            reason { PaymentPacket.decodeUnverified(bytes.copyOf().also { it[0] = 0x4E }) })
        assertEquals(PacketParseError.WrongType,
            reason { PaymentPacket.decodeUnverified(bytes.copyOf().also { it[2] = 3 }) })
    }

    @Test fun beaconRoundTripsItsAcksAndVerifiesAtTheSigningMinute() {
        val acks = listOf(byteArrayOf(1, 1, 1, 1), byteArrayOf(2, 2, 2, 2))
        val bytes = VehicleBeaconPacket.build(busKey, 12, 3, 500, acks, t).encode()
        // Nine header bytes (2 app id, 1 type, 3 bus id, 2 fare, 1 ack count), then four bytes per
        // ack, then two trailing bytes.
        assertEquals(9 + 8 + 2, bytes.size)
        assertArrayEquals(hex("4D42" + "03" + "003003" + "01F4" + "02"), bytes.copyOf(9))
        val back = VehicleBeaconPacket.decode(busKey, bytes, t)
        assertEquals(listOf(12, 3, 500), listOf(back.routeId, back.vehicleId, back.fare))
        assertEquals(acks.map { it.toList() }, back.acks.map { it.toList() })
    }

    @Test fun beaconMacAcceptsOneMinuteEitherSideOnlyAndCoversTheAcks() {
        val bytes = VehicleBeaconPacket.build(busKey, 12, 3, 500, listOf(byteArrayOf(1, 1, 1, 1)), t).encode()
        // verify returns the signing minute minus the verifier's minute: checked a minute later it
        // gives -1, and a minute earlier it gives 1. Two minutes away, another key or a changed
        // body all give null, and decode reports such a failure as HmacMismatch.
        assertEquals(0, VehicleBeaconPacket.verify(busKey, bytes, t))
        assertEquals(-1, VehicleBeaconPacket.verify(busKey, bytes, t + 60_000))
        assertEquals(1, VehicleBeaconPacket.verify(busKey, bytes, t - 60_000))
        assertNull(VehicleBeaconPacket.verify(busKey, bytes, t + 120_000))
        assertEquals(PacketParseError.HmacMismatch, reason { VehicleBeaconPacket.decode(busKey, bytes, t + 120_000) })
        assertNull(VehicleBeaconPacket.verify(ByteArray(16) { 8 }, bytes, t))
        bytes[9] = 5 // first ack byte
        assertNull(VehicleBeaconPacket.verify(busKey, bytes, t))
    }

    @Test fun beaconRejectsShortForeignWrongTypeAndBadAckCount() {
        val bytes = VehicleBeaconPacket.build(busKey, 12, 3, 500, listOf(byteArrayOf(1, 1, 1, 1)), t).encode()
        assertEquals(PacketParseError.TooShort, reason { VehicleBeaconPacket.decodeUnverified(bytes.copyOf(10)) })
        // count says one ack but the frame ends before its MAC
        assertEquals(PacketParseError.TooShort, reason { VehicleBeaconPacket.decodeUnverified(bytes.copyOf(14)) })
        assertEquals(PacketParseError.TooShort,
            reason { VehicleBeaconPacket.decodeUnverified(bytes.copyOf(40).also { it[8] = 4 }) })
        assertEquals(PacketParseError.WrongAppIdentifier,
            reason { VehicleBeaconPacket.decodeUnverified(bytes.copyOf().also { it[1] = 0 }) })
        assertEquals(PacketParseError.WrongType,
            reason { VehicleBeaconPacket.decodeUnverified(bytes.copyOf().also { it[2] = 1 }) })
    }

    /**
     * decodeUnverified plays the bus, which hears a payment without the wallet key and derives an
     * ack from its tag with its own key. expectedAck is what the passenger computes for that same
     * bus key. Because the expectation holds only strictly before expiresAtMs, t + 1 already
     * counts as expired.
     */
    @Test fun ackDerivedByTheBusFromTheHeardPaymentMatchesThePassengersExpectation() {
        val sent = payment()
        val heard = PaymentPacket.decodeUnverified(sent.encode())
        val beacon = VehicleBeaconPacket.build(busKey, 12, 3, 500, listOf(deriveAck(busKey, heard.tag)), t)
        val expectation = AckExpectation(42, 12, 3, sent.expectedAck(busKey), expiresAtMs = t + 1)
        assertTrue(expectation.matches(beacon, t))
        assertFalse("expired", expectation.matches(beacon, t + 1))
        assertFalse("other vehicle", expectation.copy(vehicleId = 4).matches(beacon, t))
        assertFalse("other bus key", expectation.copy(expectedAck = sent.expectedAck(walletKey)).matches(beacon, t))
    }

    @Test fun busIdPacksRouteHighAndVehicleLowInThreeBigEndianBytes() {
        // 12 << 10 | 3 = 12288 + 3 = 12291, which is 0x003003 in the three wire bytes.
        assertEquals(12291, packBusId(12, 3))
        // A 14-bit route (max 16383) and a 10-bit vehicle (max 1023) fill all 24 bits.
        val max = packBusId(Constants.ROUTE_ID_MAX, Constants.VEHICLE_ID_MAX)
        assertEquals(0xFFFFFF, max)
        assertEquals(16383 to 1023, unpackRouteId(max) to unpackVehicleId(max))
        val out = ByteArray(5)
        writePackedBusId(out, 1, 0xABCDEF)
        assertArrayEquals(hex("00ABCDEF00"), out)
        assertEquals(0xABCDEF, readPackedBusId(out, 1))
        for ((r, v) in listOf(16384 to 0, 0 to 1024, -1 to 0)) {
            try { packBusId(r, v); fail("packBusId($r, $v)") } catch (_: IllegalArgumentException) {}
        }
    }

    @Test fun peekTypeAndPhoneLast4ReadOnlyOurFrames() {
        assertEquals(Constants.PACKET_TYPE_PAYMENT, peekPacketType(payment().encode()))
        assertNull(peekPacketType(hex("4D4301")))
        assertNull(peekPacketType(hex("4D42")))
        // The wallet id is read as a big-endian number. 0x0098967F is 9,999,999 and gives its last
        // four digits, 0x2A is 42 and is padded to 0042, and a nine-digit id gives null.
        assertEquals("9999", walletIdToPhoneLast4(hex("0098967F")))
        assertEquals("0042", walletIdToPhoneLast4(hex("0000002A")))
        assertNull(walletIdToPhoneLast4(hex("05F5E100"))) // 100,000,000: nine digits
    }
}
