/*
 * Reads and writes passenger account rows keyed by phone; upsert replaces any existing row for the
 * same phone, and observe emits null while none exists.
 */
package com.oblaria.microbus.trip

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface PassengerAccountDao {
    @Upsert suspend fun upsert(row: PassengerAccountEntity)
    @Query("SELECT * FROM passenger_account WHERE phone = :phone")
    suspend fun get(phone: String): PassengerAccountEntity?
    @Query("SELECT * FROM passenger_account WHERE phone = :phone")
    fun observe(phone: String): Flow<PassengerAccountEntity?>
    /** Removes every stored passenger account row. */
    @Query("DELETE FROM passenger_account")
    suspend fun clearAll()
}
