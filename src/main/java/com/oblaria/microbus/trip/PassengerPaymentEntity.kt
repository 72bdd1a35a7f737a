package com.oblaria.microbus.trip

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A payment the passenger made at a bus. [status] is the local pipeline
 * state (pending, committed, confirmed or rejected).
 *
 * [syncedAt] stays null until the row has been uploaded.
 *
 * [serverStatus] is the status reported by the server for this payment;
 * null while the server has reported none.
 */
@Entity(
    tableName = "passenger_payments",
    indices = [
        androidx.room.Index(
            value = ["phone", "ts_seconds", "route_id", "vehicle_id"],
            name = "idx_paypay_terminal_key",
            unique = true
        )
    ]
)
/**
 * The unique index allows one row per phone, second, route and vehicle, so two payments in the
 * same second collide. An id of 0 lets Room assign one.
 */
data class PassengerPaymentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val phone: String,
    @ColumnInfo(name = "timestamp_ms") val timestampMs: Long,
    @ColumnInfo(name = "ts_seconds") val tsSeconds: Int,
    val amount: Int,
    @ColumnInfo(name = "route_id") val routeId: Int,
    @ColumnInfo(name = "vehicle_id") val vehicleId: Int,
    val status: String,
    @ColumnInfo(name = "packet_b64") val packetB64: String? = null,
    @ColumnInfo(name = "synced_at") val syncedAt: Long? = null,
    @ColumnInfo(name = "sync_rejected_reason") val syncRejectedReason: String? = null,
    @ColumnInfo(name = "server_status") val serverStatus: String? = null
)
