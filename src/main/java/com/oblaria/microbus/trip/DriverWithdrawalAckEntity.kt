/*
 * Records a withdrawal id as acknowledged; the DAO queries hide withdrawals whose id appears here.
 */
package com.oblaria.microbus.trip

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "driver_withdrawal_acks")
data class DriverWithdrawalAckEntity(
    @PrimaryKey @ColumnInfo(name = "withdrawal_id") val withdrawalId: Long,
)
