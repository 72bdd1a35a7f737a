/*
 * Holds one withdrawal request intent per bus, keyed by busId, with a client request id and its
 * creation time in milliseconds.
 */
package com.oblaria.microbus.trip

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "driver_withdrawal_intents")
data class DriverWithdrawalIntentEntity(
    @PrimaryKey @ColumnInfo(name = "bus_id") val busId: Int,
    @ColumnInfo(name = "client_request_id") val clientRequestId: String,
    @ColumnInfo(name = "created_at_ms") val createdAtMs: Long,
)
