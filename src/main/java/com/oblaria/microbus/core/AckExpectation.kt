package com.oblaria.microbus.core

/**
 * One still-unconfirmed payment and the 4-byte acknowledgement token a beacon must echo for it.
 */
data class AckExpectation(
    val rowId: Long,
    val routeId: Int,
    val vehicleId: Int,
    val expectedAck: ByteArray,
    val expiresAtMs: Long,
) {
    /**
     * Expiry is checked first, so a late beacon never matches, even when its route, vehicle and
     * ack token are all correct.
     */
    fun matches(beacon: VehicleBeaconPacket, nowMs: Long): Boolean =
        nowMs < expiresAtMs &&
            beacon.routeId == routeId &&
            beacon.vehicleId == vehicleId &&
            beacon.carriesAck(expectedAck)
}
