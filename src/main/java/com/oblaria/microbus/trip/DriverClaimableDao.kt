/*
 * Stores one claimable-amount row per bus, keyed by bus_id, so an upsert replaces that bus's
 * earlier row.
 */
package com.oblaria.microbus.trip

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface DriverClaimableDao {
    @Upsert suspend fun upsert(row: DriverClaimableEntity)
    /**
     * Emits null while the bus has no row; getForBus reads the same row once.
     */
    @Query("SELECT * FROM driver_claimable WHERE bus_id = :busId")
    fun observeForBus(busId: Int): Flow<DriverClaimableEntity?>
    @Query("SELECT * FROM driver_claimable WHERE bus_id = :busId")
    suspend fun getForBus(busId: Int): DriverClaimableEntity?
    @Query("DELETE FROM driver_claimable WHERE bus_id = :busId")
    suspend fun clearForBus(busId: Int)
    /** Removes the claimable amount of every bus. */
    @Query("DELETE FROM driver_claimable")
    suspend fun clearAll()
}
