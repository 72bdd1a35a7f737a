/*
 * A Room DAO over the passenger_payments table, which holds one row per passenger payment and
 * tracks it along several axes: the local status, upload state in synced_at, a local reason in
 * sync_rejected_reason, and the server's verdict in server_status. Inserts create rows, and
 * targeted UPDATEs move them between these states, mostly guarded so that they apply only in the
 * expected prior state. The Flow queries turn the same columns into balances, and Room re-emits
 * them whenever the table changes.
 */
package com.oblaria.microbus.trip

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PassengerPaymentDao {

    @Insert
    suspend fun insert(entry: PassengerPaymentEntity): Long

    @Query(
        "UPDATE passenger_payments SET synced_at = :now, sync_rejected_reason = NULL " +
        "WHERE id = :id"
    )
    /**
     * Setting synced_at takes the row out of unsyncedConfirmed, countUnsynced and
     * observeUnsyncedDebit, and it also clears any earlier rejection reason.
     */
    suspend fun markSyncedById(id: Long, now: Long)

    @Query(
        "UPDATE passenger_payments SET sync_rejected_reason = :reason " +
        "WHERE id = :id"
    )
    /**
     * synced_at is left untouched, so the row stays in the un-synced queries. Passing null clears
     * the reason.
     */
    suspend fun markRejected(id: Long, reason: String?)

    /**
     * Marks the passenger's locally rejected, still un-synced rows as
     * reconciled at [now]. Returns the number of rows updated.
     */
    @Query(
        "UPDATE passenger_payments SET synced_at = :now, " +
        "sync_rejected_reason = NULL WHERE phone = :phone " +
        "AND status = 'rejected' AND synced_at IS NULL"
    )
    suspend fun markRejectedReconciled(phone: String, now: Long): Int

    @Query(
        "SELECT * FROM passenger_payments " +
        "WHERE phone = :phone AND ts_seconds = :tsSeconds " +
        "AND route_id = :routeId AND vehicle_id = :vehicleId " +
        "LIMIT 1"
    )
    /**
     * The four columns match the unique index, so at most one row can match.
     */
    suspend fun findByKey(phone: String, tsSeconds: Int, routeId: Int, vehicleId: Int): PassengerPaymentEntity?

    @Query(
        "UPDATE passenger_payments SET sync_rejected_reason = 'orphan' " +
        "WHERE status = 'committed' AND timestamp_ms < :cutoffMs"
    )
    /**
     * Only sync_rejected_reason changes, to 'orphan', and status stays committed. Rows that were
     * already tagged are matched again, so they count in the result on every call.
     */
    suspend fun failStalePaying(cutoffMs: Long): Int

    /**
     * Advance an existing row's status; only applies while the row is
     * still committed.
     */
    @Query(
        "UPDATE passenger_payments SET status = :newStatus " +
        "WHERE id = :id AND status = 'committed'"
    )
    /**
     * Returns nothing, and it updates zero rows once the row has left 'committed'. That means a
     * late call cannot overwrite a confirmed or rejected row.
     */
    suspend fun advancePayingStatus(id: Long, newStatus: String)

    @Query(
        "UPDATE passenger_payments SET status = 'confirmed', " +
        "sync_rejected_reason = NULL, server_status = NULL " +
        "WHERE id = :id " +
        "AND (status = 'rejected' OR server_status IN ('overpaid','wrong_route','rejected')) " +
        "AND timestamp_ms BETWEEN :minTimestampMs AND :maxTimestampMs"
    )
    /**
     * BETWEEN is inclusive. With a window of 900..1100, a row at 1000 that was locally rejected or
     * server-flagged returns 1, and a row at 1200 returns 0. Clearing both reasons puts the row
     * back into observeCommittedTotal and observeConfirmedTotal.
     */
    suspend fun confirmLateAck(id: Long, minTimestampMs: Long, maxTimestampMs: Long): Int

    @Query(
        "SELECT * FROM passenger_payments " +
        "WHERE phone = :phone AND synced_at IS NULL " +
        "ORDER BY timestamp_ms"
    )
    /**
     * Filters only by phone and synced_at, with no status check, so rejected and orphan-tagged
     * rows are included, oldest first.
     */
    suspend fun unsyncedConfirmed(phone: String): List<PassengerPaymentEntity>

    @Query("SELECT COUNT(*) FROM passenger_payments WHERE phone = :phone AND synced_at IS NULL")
    suspend fun countUnsynced(phone: String): Int

    /** Owner-agnostic variant; see [TripDao.countUnsyncedAnyOwner]. */
    @Query("SELECT COUNT(*) FROM passenger_payments WHERE synced_at IS NULL")
    suspend fun countUnsyncedAnyOwner(): Int

    /**
     * Unconditional overwrite. Any non-null value drops the row from observeCommittedTotal.
     */
    @Query("UPDATE passenger_payments SET server_status = :status WHERE id = :id")
    suspend fun markServerStatus(id: Long, status: String)

    @Query(
        "SELECT * FROM passenger_payments " +
        "WHERE phone = :phone ORDER BY timestamp_ms DESC"
    )
    /**
     * Newest first, and re-emitted on every change to the table.
     */
    fun observeForPhone(phone: String): Flow<List<PassengerPaymentEntity>>

    @Query(
        "SELECT COALESCE(SUM(amount), 0) FROM passenger_payments " +
        "WHERE phone = :phone " +
        "AND status IN ('confirmed','pending','committed') " +
        "AND server_status IS NULL"
    )
    /**
     * COALESCE yields 0 instead of NULL when nothing matches. Rejected rows and any row with a
     * server status are excluded.
     */
    fun observeCommittedTotal(phone: String): Flow<Int>

    /** Un-synced, not-server-rejected payments net of ledger-claimable rejections. */
    @Query(
        "SELECT COALESCE(SUM(CASE WHEN status = 'rejected' THEN -amount ELSE amount END), 0) " +
        "FROM passenger_payments " +
        "WHERE phone = :phone AND synced_at IS NULL " +
        "AND (server_status IS NULL OR server_status != 'rejected') " +
        "AND (status != 'rejected' OR sync_rejected_reason IS NOT NULL)"
    )
    /**
     * Example: an un-synced confirmed row of 300 plus a rejected row of 100 tagged 'orphan' gives
     * 200. A rejected row with a null reason is skipped entirely.
     */
    fun observeUnsyncedDebit(phone: String): Flow<Int>

    @Query(
        "SELECT COALESCE(SUM(amount), 0) FROM passenger_payments " +
        "WHERE phone = :phone AND status = 'confirmed' " +
        "AND (server_status IS NULL OR server_status != 'rejected')"
    )
    /**
     * The explicit IS NULL is needed because server_status != 'rejected' is NULL, not true, for
     * rows without a server status.
     */
    fun observeConfirmedTotal(phone: String): Flow<Int>

    @Query("DELETE FROM passenger_payments")
    suspend fun clearAll()

    /**
     * Deletes one passenger's payments, whereas clearAll empties the whole table.
     */
    @Query("DELETE FROM passenger_payments WHERE phone = :phone")
    suspend fun clearForPhone(phone: String)
}
