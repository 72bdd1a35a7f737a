package com.oblaria.microbus.trip

/**
 * One row per trip.
 *
 * `busId` and `driverPhone` snapshot the bus + driver of the trip. They
 * default to 0 / "" when no bus or driver context is known.
 */
data class TripEntity(
    val id: Long = 0,
    val routeId: Int,
    val vehicleId: Int,
    val startedAtMs: Long,
    val endedAtMs: Long? = null,
    val dayBucket: String,
    val dayNumber: Int,
    /** Bus_id snapshot. 0 means "no bus context". */
    val busId: Int = 0,
    /** Driver_phone snapshot. Empty string means "no driver context". */
    val driverPhone: String = ""
)
