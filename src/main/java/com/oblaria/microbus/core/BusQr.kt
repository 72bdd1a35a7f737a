package com.oblaria.microbus.core

/**
 * The bus QR the rider scans to pick the bus to pay.
 *
 * Payload:
 * ```
 * "MB1:" + routeId + ":" + vehicleId      e.g.  "MB1:12:3"
 * ```
 * decimal, colon separated. The id ranges mirror [packBusId] (14-bit route / 10-bit vehicle), so the QR and the
 * BLE beacon describe a bus the same way. Any other string is rejected cleanly.
 */
object BusQr {
    /** A parsed bus QR: the route and vehicle the payment is targeted at. */
    data class Target(val routeId: Int, val vehicleId: Int)

    /**
     * Result of cross-matching a scan against the buses currently heard broadcasting beacons.
     * [Pay] is the only outcome that confirms a payment.
     */
    sealed class Outcome {
        /** Scan and beacon agree: pay this one bus. */
        data class Pay(val vehicleId: Int) : Outcome()
        /** Scan decoded but no heard beacon matches the scanned route and vehicle: do not charge. */
        data object Mismatch : Outcome()
        /** No beacon heard at all: cannot confirm, do not charge. */
        data object NoBeacon : Outcome()
        /** The string wasn't a bus QR this app understands (garbage, wrong scheme, out-of-range ids): do not charge. */
        data object Unreadable : Outcome()
    }

    private const val PREFIX = "MB1"

    /** Builds the bare QR payload for a bus. */
    fun encode(routeId: Int, vehicleId: Int): String = "$PREFIX:$routeId:$vehicleId"

    /** Strict parse. Tolerant of surrounding whitespace only; anything else off yields null (never throws). */
    fun parse(raw: String?): Target? {
        // Splitting on ':' keeps empty fields, so "MB1::3" gives an empty route part that
        // toIntOrNull rejects.
        val parts = raw?.trim()?.split(':') ?: return null
        // The prefix check ignores case, so "mb1:12:3" parses the same as "MB1:12:3".
        if (parts.size != 3 || !parts[0].equals(PREFIX, ignoreCase = true)) return null
        val route = parts[1].toIntOrNull() ?: return null
        val vehicle = parts[2].toIntOrNull() ?: return null
        // Negative or too-large ids are rejected here, so that [packBusId] never throws on a
        // parsed target.
        if (route !in 0..Constants.ROUTE_ID_MAX || vehicle !in 0..Constants.VEHICLE_ID_MAX) return null
        return Target(route, vehicle)
    }

    /**
     * Cross-match: a decodable QR alone is not enough; the bus is paid only when a heard beacon agrees with both the
     * scanned vehicle id and route. [broadcasting] maps each currently-heard vehicle id to a pair whose first value is
     * its route id. Every disagreement or absence yields a non-paying outcome.
     */
    fun match(raw: String?, broadcasting: Map<Int, Pair<Int, Int>>): Outcome {
        val target = parse(raw) ?: return Outcome.Unreadable
        val seen = broadcasting[target.vehicleId]
        return when {
            // An empty map means no bus is heard at all. A map without this vehicle means other
            // buses are heard, which counts as a disagreement rather than an absence.
            seen == null -> if (broadcasting.isEmpty()) Outcome.NoBeacon else Outcome.Mismatch
            // Only the first value of the pair is compared, so the second value never affects the
            // outcome.
            seen.first != target.routeId -> Outcome.Mismatch
            else -> Outcome.Pay(target.vehicleId)
        }
    }
}
