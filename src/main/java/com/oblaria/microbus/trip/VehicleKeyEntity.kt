package com.oblaria.microbus.trip

import androidx.room.Entity

/**
 * A bus's signing key, keyed by (routeId, vehicleId).
 */
@Entity(
    tableName = "vehicle_key",
    primaryKeys = ["routeId", "vehicleId"],
)
/**
 * Only one key is kept per (routeId, vehicleId) pair, because the two together form the primary
 * key.
 */
data class VehicleKeyEntity(
    val routeId: Int,
    val vehicleId: Int,
    val busKeyHex: String,
)
