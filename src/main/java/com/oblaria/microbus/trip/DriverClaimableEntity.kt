/*
 * Room row with a bus's claimable total and count; busId is the primary key, so each bus has at
 * most one row, and routeId and fareAmount may be null.
 */
package com.oblaria.microbus.trip

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "driver_claimable")
data class DriverClaimableEntity(
    @PrimaryKey @ColumnInfo(name = "bus_id") val busId: Int,
    @ColumnInfo(name = "total_claimable") val totalClaimable: Int,
    @ColumnInfo(name = "claimable_count") val claimableCount: Int,
    @ColumnInfo(name = "route_id") val routeId: Int? = null,
    @ColumnInfo(name = "fare_amount") val fareAmount: Int? = null,
    @ColumnInfo(name = "last_seen_at_ms") val lastSeenAtMs: Long,
)
