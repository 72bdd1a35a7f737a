/*
 * Keeps withdrawal history, per-bus request intents and acknowledgements in three tables.
 * upsertAll writes history rows, and observePending and observeUnacknowledgedDecision each show a
 * bus's newest pending or decided row that has no ack row. Adding ack rows with acknowledge or
 * acknowledgeAllDecided makes those flows move on to the next row, or to null.
 */
package com.oblaria.microbus.trip

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface DriverWithdrawalDao {
    @Upsert suspend fun upsertAll(rows: List<DriverWithdrawalEntity>)
    /**
     * Newest by requested_at; a pending row that has an ack row is skipped as well, so
     * acknowledging it hides it here.
     */
    @Query("SELECT w.* FROM driver_withdrawals w WHERE w.bus_id = :busId AND w.status = 'pending' AND NOT EXISTS (SELECT 1 FROM driver_withdrawal_acks a WHERE a.withdrawal_id = w.id) ORDER BY w.requested_at DESC LIMIT 1")
    fun observePending(busId: Int): Flow<DriverWithdrawalEntity?>
    /**
     * Ordered by decided_at, so a row decided later is shown before an older unacknowledged
     * decision.
     */
    @Query("SELECT w.* FROM driver_withdrawals w WHERE w.bus_id = :busId AND w.status IN ('approved','denied') AND NOT EXISTS (SELECT 1 FROM driver_withdrawal_acks a WHERE a.withdrawal_id = w.id) ORDER BY w.decided_at DESC LIMIT 1")
    fun observeUnacknowledgedDecision(busId: Int): Flow<DriverWithdrawalEntity?>
    /**
     * With REPLACE, acknowledging the same id twice still leaves a single ack row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun acknowledge(row: DriverWithdrawalAckEntity)
    /**
     * There is at most one intent per bus because bus_id is the key; upsertIntent overwrites the
     * earlier intent.
     */
    @Query("SELECT * FROM driver_withdrawal_intents WHERE bus_id = :busId")
    suspend fun getIntent(busId: Int): DriverWithdrawalIntentEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertIntent(row: DriverWithdrawalIntentEntity)
    @Query("DELETE FROM driver_withdrawal_intents WHERE bus_id = :busId")
    suspend fun deleteIntent(busId: Int)
    /**
     * Every withdrawal history row for a bus (approved, denied, pending),
     * newest first.
     */
    @Query("SELECT * FROM driver_withdrawals WHERE bus_id = :busId ORDER BY requested_at DESC")
    fun observeForBus(busId: Int): Flow<List<DriverWithdrawalEntity>>
    /**
     * Marks every currently decided (approved/denied) withdrawal for a bus
     * as acknowledged in one shot; decided rows arriving later are not
     * covered.
     */
    @Query("INSERT OR IGNORE INTO driver_withdrawal_acks(withdrawal_id) SELECT id FROM driver_withdrawals WHERE bus_id = :busId AND status IN ('approved','denied')")
    suspend fun acknowledgeAllDecided(busId: Int)
    @Query("DELETE FROM driver_withdrawals WHERE bus_id = :busId")
    suspend fun clearForBus(busId: Int)
    @Query("DELETE FROM driver_withdrawal_acks")
    suspend fun clearAllAcks()
    @Query("DELETE FROM driver_withdrawal_intents")
    suspend fun clearAllIntents()
    @Query("DELETE FROM driver_withdrawals")
    suspend fun clearAllWithdrawals()
}
