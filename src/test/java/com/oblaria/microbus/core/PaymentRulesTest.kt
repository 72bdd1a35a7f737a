/*
 * Runs classifyIncomingPayment for a bus on route 12, vehicle 3 with fare 500 at a fixed now, and
 * runs the passenger's LateAckWindow. Each case changes one field of an otherwise accepted
 * payment, so the decision shows which check fired and in what order.
 */
package com.oblaria.microbus.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Driver-side payment classification, its dedup map, and the passenger's late-ack window. */
class PaymentRulesTest {
    private val now = 1_700_000_000_000L
    private val nowS = (now / 1000).toInt()
    private val key = ByteArray(16) { 7 }

    private fun pay(route: Int = 12, vehicle: Int = 3, fare: Int = 500, ts: Int = nowS) =
        PaymentPacket.build(key, byteArrayOf(1, 2, 3, 4), route, vehicle, fare, ts)

    private fun classify(p: PaymentPacket, seen: Map<String, Long> = emptyMap()) =
        classifyIncomingPayment(p, 12, 3, 500, now, seen)

    @Test fun acceptsMatchingPaymentUnderItsDedupKey() {
        val p = pay()
        assertEquals(PaymentDecision.Accept(dedupKeyFor(p), now), classify(p))
        assertEquals("01020304-$nowS", dedupKeyFor(p))
    }

    @Test fun rejectsOtherRouteOrVehicleThenWrongFare() {
        assertEquals(PaymentDecision.WrongVehicle, classify(pay(route = 13)))
        // Route and vehicle are checked before fare, so a wrong vehicle with a wrong fare still
        // reports WrongVehicle.
        assertEquals(PaymentDecision.WrongVehicle, classify(pay(vehicle = 4, fare = 1)))
        assertEquals(PaymentDecision.WrongFare(400, 500), classify(pay(fare = 400)))
    }

    @Test fun timestampSkewBeyondToleranceIsRejectedEitherWay() {
        // The tolerance is 120 seconds either way, and the skew is reported as a magnitude: 121
        // both behind and ahead.
        assertEquals(PaymentDecision.TimestampSkew(121), classify(pay(ts = nowS - 121)))
        assertEquals(PaymentDecision.TimestampSkew(121), classify(pay(ts = nowS + 121)))
        assertTrue(classify(pay(ts = nowS + 120)) is PaymentDecision.Accept)
    }

    @Test fun sameWalletAndTimestampIsDuplicateOnlyInsideTheWindow() {
        val p = pay()
        val k = dedupKeyFor(p)
        // The map holds when each key was seen, in ms. A key seen 599,999 ms ago is a Duplicate,
        // while one seen exactly 600,000 ms ago is accepted again.
        assertEquals(PaymentDecision.Duplicate(k), classify(p, mapOf(k to now - 599_999)))
        assertTrue(classify(p, mapOf(k to now - 600_000)) is PaymentDecision.Accept)
        assertNotEquals(k, dedupKeyFor(pay(ts = nowS - 1)))
    }

    @Test fun sweepDropsOnlyEntriesOlderThanTheWindow() {
        // The sweep keeps the entry exactly 600,000 ms old, which classify no longer counts as a
        // duplicate; only strictly older entries are dropped.
        val swept = sweepDedupMap(mapOf("old" to now - 600_001, "edge" to now - 600_000, "new" to now), now)
        assertEquals(setOf("edge", "new"), swept.keys)
    }

    private val ack = byteArrayOf(9, 9, 9, 9)
    private fun beacon(vehicle: Int = 3, acks: List<ByteArray> = listOf(ack)) =
        VehicleBeaconPacket.build(key, 12, vehicle, 500, acks, now)

    @Test fun lateAckWindowConfirmsOnceThenDisarms() {
        val w = LateAckWindow()
        assertNull(w.onBeacon(beacon(), now))
        w.arm(AckExpectation(42, 12, 3, ack, now + 30_000))
        // A beacon without the ack, or one from vehicle 4, returns null and leaves the window
        // armed.
        assertNull(w.onBeacon(beacon(acks = emptyList()), now))
        assertNull(w.onBeacon(beacon(vehicle = 4), now))
        assertTrue(w.isArmed)
        // A match strictly before expiry returns the expectation's first value, 42, and disarms
        // the window, so the same beacon confirms nothing more.
        assertEquals(42L, w.onBeacon(beacon(), now + 29_999))
        assertFalse(w.isArmed)
        assertNull(w.onBeacon(beacon(), now + 29_999))
    }

    @Test fun lateAckWindowExpiresAndDisarmsOnTheFirstLateBeacon() {
        val w = LateAckWindow()
        w.arm(AckExpectation(42, 12, 3, ack, now + 30_000))
        // At exactly the expiry time the beacon returns null and disarms the window.
        assertNull(w.onBeacon(beacon(), now + 30_000))
        assertFalse(w.isArmed)
    }
}
