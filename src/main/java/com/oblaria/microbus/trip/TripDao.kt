/*
 * A Room DAO for driver trips and their payments, with almost every query scoped to one bus_id and
 * phone pair. Trips are opened by insert and closed by setting ended_at_ms. Payments stay pending
 * for upload until synced_at or sync_rejected_reason is set. Rows stored without an owner (phone
 * '' and bus_id 0) can later be assigned to an account by the two claim updates.
 */
package com.oblaria.microbus.trip

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TripDao {

    @Insert
    suspend fun insertTrip(trip: TripEntity): Long

    @Insert
    suspend fun insertPayment(payment: TripPaymentEntity): Long

    @Query("SELECT * FROM trips WHERE id = :tripId AND bus_id = :busId AND phone = :phone")
    fun observeTripSummary(tripId: Long, busId: Int, phone: String): Flow<TripSummary?>

    /** Highest persisted day_number for a calendar day, scoped to one account/bus. */
    @Query(
        "SELECT COALESCE(MAX(day_number), 0) FROM trips " +
        "WHERE trip_day = :dayBucket AND bus_id = :busId AND phone = :phone"
    )
    /**
     * Returns 0 for a day with no trips. If trips numbered 1 and 2 exist that day, it returns 2.
     */
    suspend fun maxDayNumber(dayBucket: String, busId: Int, phone: String): Int

    @Query(
        "SELECT * FROM trip_payments " +
        "WHERE trip_id = :tripId AND bus_id = :busId AND phone = :phone " +
        "ORDER BY timestamp_ms"
    )
    fun observeTripPayments(tripId: Long, busId: Int, phone: String): Flow<List<TripPaymentEntity>>

    @Query(
        "SELECT * FROM trips WHERE bus_id = :busId AND phone = :phone " +
        "ORDER BY trip_day DESC, day_number DESC"
    )
    /**
     * Newest day first, and within a day the highest day_number first.
     */
    fun observeAllTripSummaries(busId: Int, phone: String): Flow<List<TripSummary>>

    @Query(
        "SELECT * FROM trips " +
        "WHERE bus_id = :busId AND phone = :phone AND ended_at_ms IS NULL " +
        "ORDER BY started_at_ms DESC LIMIT 1"
    )
    /**
     * An open trip is one with a null ended_at_ms. If several are open, the most recently started
     * one wins.
     */
    suspend fun activeTrip(busId: Int, phone: String): TripEntity?

    @Query("UPDATE trips SET ended_at_ms = :endedAtMs WHERE id = :tripId")
    suspend fun endTrip(tripId: Long, endedAtMs: Long)

    @Query(
        "UPDATE trip_payments SET sync_rejected_reason = :reason WHERE id = :id"
    )
    /**
     * Any non-null reason removes the payment from unsyncedPayments and observeUnsent. Null puts
     * it back.
     */
    suspend fun markRejected(id: Long, reason: String?)

    /**
     * Un-synced, non-rejected payments belonging to the given driver account
     * on the given bus.
     */
    @Query(
        "SELECT * FROM trip_payments " +
        "WHERE synced_at IS NULL AND sync_rejected_reason IS NULL " +
        "AND bus_id = :busId AND phone = :phone"
    )
    suspend fun unsyncedPayments(busId: Int, phone: String): List<TripPaymentEntity>

    @Query(
        "UPDATE trip_payments SET synced_at = :now, sync_rejected_reason = NULL " +
        "WHERE id IN (:ids)"
    )
    /**
     * Also clears the rejection reason, so resyncing a previously rejected id leaves it clean.
     */
    suspend fun markSynced(ids: List<Long>, now: Long)

    @Query("UPDATE trip_payments SET customer_last4 = :last4 WHERE id = :id")
    suspend fun markPhoneLast4(id: Long, last4: String)

    @Query(
        "SELECT COUNT(*) AS pending, COALESCE(SUM(amount), 0) AS totalCents " +
        "FROM trip_payments " +
        "WHERE synced_at IS NULL AND sync_rejected_reason IS NULL " +
        "AND bus_id = :busId AND phone = :phone"
    )
    /**
     * Example: three pending payments of 150, 200 and 250 emit pending 3 and totalCents 600.
     */
    fun observeUnsent(busId: Int, phone: String): Flow<UnsentSummary>

    @Query("DELETE FROM trips")
    suspend fun clearAllTrips()

    @Query("DELETE FROM trip_payments")
    suspend fun clearAllPayments()

    /** Owner-agnostic: total un-synced trip payments across ALL bus/phone
     *  combos. */
    @Query("SELECT COUNT(*) FROM trip_payments WHERE synced_at IS NULL")
    suspend fun countUnsyncedAnyOwner(): Int

    /**
     * Assigns ownerless (phone="" and bus_id=0) un-synced payments to
     * [phone]/[busId], unless another account already has settled rows on
     * this bus. Returns the number of rows claimed.
     */
    @Query(
        "UPDATE trip_payments SET phone = :phone, bus_id = :busId " +
        "WHERE phone = '' AND bus_id = 0 AND synced_at IS NULL " +
        "AND sync_rejected_reason IS NULL " +
        "AND NOT EXISTS (SELECT 1 FROM trip_payments WHERE bus_id = :busId " +
        "AND phone != :phone AND (status = 'confirmed' OR " +
        "sync_rejected_reason IN ('rejected','ledger_rejected')))"
    )
    /**
     * NOT EXISTS is checked against the whole table in one statement, so a single confirmed or
     * rejected row from another phone on busId blocks every claim and the result is 0.
     */
    suspend fun claimUntaggedPayments(busId: Int, phone: String): Int

    @Query(
        "UPDATE trips SET phone = :phone, bus_id = :busId " +
        "WHERE phone = '' AND bus_id = 0 " +
        "AND NOT EXISTS (SELECT 1 FROM trip_payments WHERE trip_payments.trip_id = trips.id " +
        "AND trip_payments.bus_id = :busId AND trip_payments.phone = :phone " +
        "AND trip_payments.synced_at IS NULL " +
        "AND trip_payments.sync_rejected_reason IS NULL)"
    )
    /**
     * A trip is skipped if any un-synced, unrejected payment of this owner points at it. After
     * claimUntaggedPayments has run, trips whose payments were just claimed therefore remain
     * ownerless.
     */
    suspend fun claimUntaggedTrips(busId: Int, phone: String): Int
}
