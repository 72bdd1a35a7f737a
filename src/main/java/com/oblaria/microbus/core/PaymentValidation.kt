package com.oblaria.microbus.core

import kotlin.math.abs

/**
 * Pure-Kotlin classification of an incoming payment. No Android types,
 * no System.currentTimeMillis - the caller passes the timestamp in.
 *
 * @param expectedRouteId route the driver's bus is currently running
 * @param expectedVehicleId driver's vehicleId
 * @param expectedFare SYP per passenger
 * @param nowMs caller-supplied current time in epoch milliseconds
 * @param seenPayments dedup map: dedupKey -> timestampMs (kept separate
 *        from this function so it stays pure w.r.t. state)
 * @param skewToleranceSeconds how far clock drift we tolerate
 * @param dedupWindowMs how long after we'd reject the same packet
 */
fun classifyIncomingPayment(
    payment: PaymentPacket,
    expectedRouteId: Int,
    expectedVehicleId: Int,
    expectedFare: Int,
    nowMs: Long,
    seenPayments: Map<String, Long>,
    skewToleranceSeconds: Int = Constants.TIMESTAMP_SKEW_TOLERANCE_S,
    dedupWindowMs: Long = Constants.DEDUP_WINDOW_MS
): PaymentDecision {
    // Route/vehicle is checked before fare, so a packet for another bus is WrongVehicle even if
    // its fare is also wrong.
    if (payment.routeId != expectedRouteId || payment.vehicleId != expectedVehicleId) {
        return PaymentDecision.WrongVehicle
    }
    if (payment.fare != expectedFare) {
        return PaymentDecision.WrongFare(payment.fare, expectedFare)
    }

    val nowSeconds = (nowMs / 1000L).toInt()
    // Absolute drift, so early and late clocks count alike: now 1000 s, packet 970 s gives 30.
    val absSkew = abs(nowSeconds - payment.timestampSeconds)
    // Strictly greater: drift exactly equal to the tolerance is accepted.
    if (absSkew > skewToleranceSeconds) {
        return PaymentDecision.TimestampSkew(absSkew)
    }

    val key = dedupKeyFor(payment)
    val seenAt = seenPayments[key]
    // Lookup only; this never records the key, so the caller must store Accept's key and nowMs.
    if (seenAt != null && (nowMs - seenAt) < dedupWindowMs) {
        return PaymentDecision.Duplicate(key)
    }

    return PaymentDecision.Accept(key, nowMs)
}

/** Stable per-payment identifier used by [classifyIncomingPayment] for
 * dedup. Combines walletId + payment timestamp. */
fun dedupKeyFor(payment: PaymentPacket): String {
    // Depends only on wallet and second, so two payments from one wallet in the same second
    // collide.
    return hexShort(payment.walletId, 4) + "-" + payment.timestampSeconds
}

/** Drop dedup entries older than dedupWindowMs. Returns the new map. */
fun sweepDedupMap(
    seenPayments: Map<String, Long>,
    nowMs: Long,
    dedupWindowMs: Long = Constants.DEDUP_WINDOW_MS
): Map<String, Long> {
    val cutoff = nowMs - dedupWindowMs
    val out = LinkedHashMap<String, Long>()
    for ((k, v) in seenPayments) {
        // Entries exactly at the cutoff are kept.
        if (v >= cutoff) out[k] = v
    }
    return out
}
