package com.oblaria.microbus.core

/**
 * Outcome of validating an incoming payment PACKET. Pure value - no I/O.
 */
sealed class PaymentDecision {
    /**
     * Accept the payment. [dedupKey] identifies it so a second identical
     * packet within the dedup window can be recognised.
     */
    data class Accept(val dedupKey: String, val nowMs: Long) : PaymentDecision()

    /** The same packet was already processed inside the dedup window. */
    data class Duplicate(val dedupKey: String) : PaymentDecision()

    /** Timestamp drift > skewToleranceSeconds. */
    data class TimestampSkew(val skewSeconds: Int) : PaymentDecision()

    /** Wrong fare for this route. */
    data class WrongFare(val fare: Int, val expected: Int) : PaymentDecision()

    /** Wrong vehicle or route id. */
    object WrongVehicle : PaymentDecision()
}
