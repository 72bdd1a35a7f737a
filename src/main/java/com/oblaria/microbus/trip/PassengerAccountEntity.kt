/*
 * Room row for one phone number; serverAvailable is stored as an Int and adoptedAtMs as
 * milliseconds.
 */
package com.oblaria.microbus.trip

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "passenger_account")
data class PassengerAccountEntity(
    @PrimaryKey val phone: String,
    @ColumnInfo(name = "server_available") val serverAvailable: Int,
    @ColumnInfo(name = "adopted_at_ms") val adoptedAtMs: Long,
)
