package com.oblaria.microbus.trip

/** [TripEntity] with its payment count + total rolled up. */
data class TripSummary(
    val id: Long,
    val routeId: Int,
    val vehicleId: Int,
    val startedAtMs: Long,
    val endedAtMs: Long?,
    val dayBucket: String,
    val dayNumber: Int,
    val paymentCount: Int,
    val totalAmount: Int,
)
