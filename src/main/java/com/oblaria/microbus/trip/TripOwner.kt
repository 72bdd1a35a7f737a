package com.oblaria.microbus.trip

/**
 * Snapshot of the bus + driver phone that own a trip.
 */
data class TripOwner(
    val busId: Int,
    val phone: String
)
