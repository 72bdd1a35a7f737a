/*
 * Room row for one withdrawal request. The DAO queries match status against 'pending', 'approved'
 * and 'denied', and decidedAt, decidedBy and decisionNote default to null.
 */
package com.oblaria.microbus.trip

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "driver_withdrawals")
data class DriverWithdrawalEntity(
    @PrimaryKey val id: Long,
    @ColumnInfo(name = "bus_id") val busId: Int,
    @ColumnInfo(name = "total_amount") val totalAmount: Int,
    @ColumnInfo(name = "fare_count") val fareCount: Int,
    val status: String,
    @ColumnInfo(name = "requested_at") val requestedAt: Long,
    @ColumnInfo(name = "decided_at") val decidedAt: Long? = null,
    @ColumnInfo(name = "decided_by") val decidedBy: String? = null,
    @ColumnInfo(name = "decision_note") val decisionNote: String? = null,
    @ColumnInfo(name = "last_seen_at_ms") val lastSeenAtMs: Long,
)
