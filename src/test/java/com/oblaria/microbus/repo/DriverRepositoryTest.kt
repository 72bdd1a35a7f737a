/*
 * Tests the driver side of sync against an in-memory Room TripDatabase that is rebuilt for every
 * test. correlateDriverSync is a pure function that turns server entries into per-row actions, and
 * needs no database. applyDriverSyncActions writes those actions through the trip DAO.
 * DriverRepository.pullClaimable caches the server's claimable total per bus in the claimable DAO.
 * The last two tests seed rows through TripRepository or the DAO and read them back, so they rely
 * on open having run first.
 */
package com.oblaria.microbus.repo

import androidx.room.Room
import com.oblaria.microbus.net.BackendApi
import com.oblaria.microbus.net.DriverState
import com.oblaria.microbus.net.DriverSyncEntry
import com.oblaria.microbus.net.NetResult
import com.oblaria.microbus.trip.DriverClaimableEntity
import com.oblaria.microbus.trip.TripDatabase
import com.oblaria.microbus.trip.TripOwner
import com.oblaria.microbus.trip.TripPaymentEntity
import com.oblaria.microbus.trip.TripRepository
import java.io.IOException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Driver sync: correlating server results to fare rows, applying them, and caching the claimable total. */
@RunWith(RobolectricTestRunner::class)
class DriverRepositoryTest {
    /**
     * Rebuilt before each test, so rows never carry over from one test to the next.
     */
    private lateinit var db: TripDatabase

    @Before fun open() {
        // allowMainThreadQueries lets the runBlocking tests call the DAOs on the test thread
        // without Room refusing the query.
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), TripDatabase::class.java)
            .allowMainThreadQueries().build()
    }

    @After fun close() = db.close()

    /**
     * Every fare row shares bus 7 and the same fare fields, and differs only in its id and in its
     * packet text "pkt$id".
     */
    private fun row(id: Long) = TripPaymentEntity(id, 1, 0, "01020304", 500, 12, "pkt$id", busId = 7)
    /**
     * Only the status, the last four digits and the reason are set; every other entry field is
     * null.
     */
    private fun entry(status: String, last4: String? = null, reason: String? = null) =
        DriverSyncEntry(status, null, null, last4, null, null, null, reason)

    /**
     * Entry i decides row i. Row 1 "matched" is synced with its suffix. Rows 2 and 3 "rejected"
     * are rejected, and row 3 falls back to "unknown" because its entry has no reason. Row 4
     * "later" gives no action, so it stays pending. Row 5 "provisional" is synced with no suffix.
     */
    @Test fun resultsMapToRowsByPositionAndUnknownStatusesStayPending() {
        val actions = correlateDriverSync(
            (1L..5L).map(::row),
            listOf(entry("matched", "1234"), entry("rejected", reason = "dup"), entry("rejected"),
                entry("later"), entry("provisional")),
        )
        assertEquals(listOf(
            DriverSyncAction.MarkSynced(1, "1234"),
            DriverSyncAction.MarkRejected(2, "dup"),
            DriverSyncAction.MarkRejected(3, "unknown"),
            DriverSyncAction.MarkSynced(5, null),
        ), actions)
    }

    /**
     * The second case sends two rows but only one entry, and no action comes back, not even for
     * row 1. So a length mismatch drops the whole batch rather than pairing the first row.
     */
    @Test fun emptyOrMisalignedResultsTouchNoRow() {
        assertEquals(emptyList<DriverSyncAction>(), correlateDriverSync(listOf(row(1)), emptyList()))
        assertEquals(emptyList<DriverSyncAction>(),
            correlateDriverSync(listOf(row(1), row(2)), listOf(entry("matched"))))
    }

    @Test fun appliedActionsLeaveTheUnsentQueueAndStoreTheRiderSuffix() = runBlocking {
        // The owner lambda fixes bus 7 and suffix "0999". unsyncedPayments and observeTripPayments
        // must be queried with this same pair, or they find no rows.
        val trips = TripRepository(db.tripDao()) { TripOwner(7, "0999") }
        val trip = trips.startTrip(12, 3, 1_000)
        for (i in 1..3) trips.recordPayment(trip.id, i * 1_000L, byteArrayOf(1, 2, 3, 4), 500, 12, "p$i")
        // Sorting puts ids[0], ids[1] and ids[2] in insertion order, matching the three actions
        // below.
        val ids = db.tripDao().unsyncedPayments(7, "0999").map { it.id }.sorted()

        // nowMs 5_000 becomes syncedAt for both synced rows.
        applyDriverSyncActions(listOf(
            DriverSyncAction.MarkSynced(ids[0], "1234"),
            DriverSyncAction.MarkSynced(ids[1]),
            DriverSyncAction.MarkRejected(ids[2], "dup"),
        ), db.tripDao(), nowMs = 5_000)

        // The rejected row also leaves the unsent queue, even though its syncedAt stays null.
        assertEquals(emptyList<TripPaymentEntity>(), db.tripDao().unsyncedPayments(7, "0999"))
        val stored = db.tripDao().observeTripPayments(trip.id, 7, "0999").first().associateBy { it.id }
        // Each triple reads (syncedAt, phoneLast4, syncRejectedReason).
        assertEquals(listOf(5_000L, "1234", null), stored.getValue(ids[0]).let { listOf(it.syncedAt, it.phoneLast4, it.syncRejectedReason) })
        assertEquals(listOf(5_000L, null, null), stored.getValue(ids[1]).let { listOf(it.syncedAt, it.phoneLast4, it.syncRejectedReason) })
        assertEquals(listOf(null, null, "dup"), stored.getValue(ids[2]).let { listOf(it.syncedAt, it.phoneLast4, it.syncRejectedReason) })
    }

    @Test fun pullClaimableReplacesTotalsButKeepsCachedConfigWhenServerOmitsIt() = runBlocking {
        // The reply gives bus 7 a total of 900 over a count of 3, with the configuration fields
        // null. It is a var so the second half can swap in a network error.
        var reply: NetResult<DriverState> = NetResult.Ok(DriverState(7, null, null, 900, 3, null))
        // Only getDriver is expected; every other call throws, so pullClaimable is shown to make
        // no other request.
        val api = object : BackendApi {
            override suspend fun getDriver(busId: Int) = reply
            override suspend fun syncDriver(packetsB64: List<String>) = error("unused")
            override suspend fun syncPassenger(phone: String, packetsB64: List<String>) = error("unused")
            override suspend fun getPassenger(phone: String) = error("unused")
            override suspend fun getDriverConfig() = error("unused")
            override suspend fun listMyWithdrawals() = error("unused")
            override suspend fun requestWithdrawal(clientRequestId: String) = error("unused")
            override suspend fun cancelWithdrawal(withdrawalId: Long) = error("unused")
        }
        val dao = db.driverClaimableDao()
        // The clock is fixed at 2_000, which becomes lastSeenAtMs of the refreshed row.
        val repo = DriverRepository(dao, db.tripDao(), api, onBusKey = {}, clock = { 2_000 })
        // Cached row before the pull: total 100, count 1, route 12, fare 500, seen at 1_000.
        dao.upsert(DriverClaimableEntity(7, 100, 1, routeId = 12, fareAmount = 500, lastSeenAtMs = 1_000))

        assertTrue(repo.pullClaimable(7))
        // Total, count and time are replaced (900, 3, 2_000), while route 12 and fare 500 survive
        // because the reply left them null.
        val fresh = DriverClaimableEntity(7, 900, 3, 12, 500, 2_000)
        assertEquals(fresh, dao.getForBus(7))
        assertEquals(DriverRepository.Claimable(900, 3, true), repo.observeClaimable(7).first())

        // A failed pull returns false and leaves the row exactly as the last success wrote it.
        reply = NetResult.NetworkError(IOException("offline"))
        assertFalse(repo.pullClaimable(7))
        assertEquals(fresh, dao.getForBus(7))
    }
}
