package com.oblaria.microbus.ui.passenger

/**
 * One vehicle seen nearby, with its signal strength and the time it was last seen in milliseconds.
 */
data class DiscoveredVehicle(
    val vehicleId: Int,
    val routeId: Int,
    val fare: Int,
    val rssi: Int,
    val lastSeenAtMs: Long,
)
