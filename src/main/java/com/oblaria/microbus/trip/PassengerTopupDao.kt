/*
 * A Room DAO for top-ups the server granted to a passenger, offering a bulk insert, a per-phone
 * list, a running total and deletes.
 */
package com.oblaria.microbus.trip

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PassengerTopupDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(rows: List<PassengerTopupEntity>): List<Long>

    @Query(
        "SELECT * FROM passenger_topups WHERE phone = :phone " +
        "ORDER BY created_at_ms DESC"
    )
    fun observeForPhone(phone: String): Flow<List<PassengerTopupEntity>>

    @Query(
        "SELECT COALESCE(SUM(amount), 0) FROM passenger_topups WHERE phone = :phone"
    )
    /**
     * Sums every top-up for the phone, and returns 0 rather than NULL when there are none.
     */
    fun observeTotal(phone: String): Flow<Int>

    @Query("DELETE FROM passenger_topups WHERE phone = :phone")
    suspend fun clearForPhone(phone: String)

    @Query("DELETE FROM passenger_topups")
    suspend fun clearAll()
}
