package com.oblaria.microbus.trip

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One row per top-up this passenger received from the server. [serverId]
 * is the server's own id for the top-up.
 */
@Entity(
    tableName = "passenger_topups",
    indices = [Index("phone")]
)
/**
 * Only phone is indexed. Nothing stops one serverId appearing in several rows.
 */
data class PassengerTopupEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val phone: String,
    @ColumnInfo(name = "server_id") val serverId: Long,
    val amount: Int,
    @ColumnInfo(name = "created_at_ms") val createdAtMs: Long
)
