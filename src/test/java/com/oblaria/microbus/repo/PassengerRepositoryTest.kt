/*
 * Tests PassengerRepository over a fresh in-memory TripDatabase, with a fixed clock now and a
 * BackendApi whose only live call, getPassenger, returns whatever passengerReply holds. The tests
 * cover the pure correlatePassengerSync mapping, the one-step advance of an in-flight payment, the
 * sweep that tags stale rows, late acknowledgements, and two balance rules. Until a server account
 * row exists, the balance is topups minus confirmed payments; once it exists, the balance is that
 * row's amount minus the debit not yet synced. Rows are inserted straight through the payment DAO,
 * dated back from now.
 */
package com.oblaria.microbus.repo

import androidx.room.Room
import com.oblaria.microbus.net.BackendApi
import com.oblaria.microbus.net.NetResult
import com.oblaria.microbus.net.PassengerBalance
import com.oblaria.microbus.net.PassengerState
import com.oblaria.microbus.net.PassengerSyncEntry
import com.oblaria.microbus.net.TopupEntry
import com.oblaria.microbus.repo.PassengerRepository.Balance
import com.oblaria.microbus.trip.PassengerAccountEntity
import com.oblaria.microbus.trip.PassengerPaymentEntity
import com.oblaria.microbus.trip.PassengerTopupEntity
import com.oblaria.microbus.trip.TripDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Passenger payments: their lifecycle, sync correlation, balance and the server-anchor rule. */
@RunWith(RobolectricTestRunner::class)
class PassengerRepositoryTest {
    /**
     * Every row and every query in this class uses this one phone.
     */
    private val phone = "0999111222"
    /**
     * Returned by the repository's clock lambda; each row's timestamp is this value minus its age.
     */
    private val now = 1_700_000_000_000L
    private lateinit var db: TripDatabase
    private lateinit var repo: PassengerRepository
    /**
     * Null until a test sets it, so the !! in getPassenger makes any unplanned pull fail at once.
     */
    private var passengerReply: NetResult<PassengerState>? = null

    private val api = object : BackendApi {
        override suspend fun getPassenger(phone: String) = passengerReply!!
        override suspend fun syncDriver(packetsB64: List<String>) = error("unused")
        override suspend fun syncPassenger(phone: String, packetsB64: List<String>) = error("unused")
        override suspend fun getDriver(busId: Int) = error("unused")
        override suspend fun getDriverConfig() = error("unused")
        override suspend fun listMyWithdrawals() = error("unused")
        override suspend fun requestWithdrawal(clientRequestId: String) = error("unused")
        override suspend fun cancelWithdrawal(withdrawalId: Long) = error("unused")
    }

    @Before fun open() {
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), TripDatabase::class.java)
            .allowMainThreadQueries().build()
        // The trailing lambda is the clock, so every time the repository reads is now.
        repo = PassengerRepository(db.passengerPaymentDao(), db.passengerTopupDao(), db.passengerAccountDao(), api) { now }
    }

    @After fun close() = db.close()

    /**
     * Gives each inserted row its own tsSeconds, counting up from 1.
     */
    private var seq = 0
    /**
     * Inserts a row timestamped ageMs before now and returns the DAO's insert result, which the
     * tests use as the row id.
     */
    private suspend fun row(amount: Int, status: String, ageMs: Long = 60_000, syncedAt: Long? = null, serverStatus: String? = null) =
        db.passengerPaymentDao().insert(PassengerPaymentEntity(
            phone = phone, timestampMs = now - ageMs, tsSeconds = ++seq, amount = amount, routeId = 12, vehicleId = 3,
            status = status, packetB64 = "pkt", syncedAt = syncedAt, serverStatus = serverStatus))

    /**
     * Reads the status through the repository's flow, so the check sees what the repository
     * exposes, not only what the DAO stored.
     */
    private suspend fun status(id: Long) = repo.observePayments(phone).first().single { it.id == id }.status

    private fun entry(status: String, state: String? = null, reason: String? = null) =
        PassengerSyncEntry(status, state, null, null, null, reason)

    /**
     * Confirmed rows with ids 1..n, used only by the pure correlation checks.
     */
    private fun rows(n: Int) = (1..n).map {
        PassengerPaymentEntity(it.toLong(), phone, 0, it, 500, 12, 3, "confirmed", "pkt")
    }

    /**
     * Entry i decides row i. "inserted" syncs the row and keeps the server state. "rejected"
     * without a reason becomes "unknown". "huh" gives no action, so row 3 stays pending. "noop"
     * syncs with no state.
     */
    @Test fun syncResultsMapToRowsByPositionAndUnknownStatusesStayPending() {
        val actions = correlatePassengerSync(rows(4), listOf(
            entry("inserted", state = "provisional"), entry("rejected"), entry("huh"), entry("noop")))
        assertEquals(listOf(
            PassengerSyncAction.MarkSynced(1, "provisional"),
            PassengerSyncAction.MarkRejected(2, "unknown"),
            PassengerSyncAction.MarkSynced(4, null),
        ), actions)
        // No entries, or fewer entries than rows, give no action at all.
        assertEquals(emptyList<PassengerSyncAction>(), correlatePassengerSync(rows(1), emptyList()))
        assertEquals(emptyList<PassengerSyncAction>(), correlatePassengerSync(rows(2), listOf(entry("confirmed"))))
    }

    /**
     * Each row takes its first advance. The later advanceToFailed on ok leaves it confirmed, so an
     * advanced row does not move again.
     */
    @Test fun payingRowAdvancesOnceToConfirmedOrFailed() = runBlocking {
        val ok = repo.startInFlightPayment(phone, now, 1, 500, 12, 3, "pkt1")
        val ko = repo.startInFlightPayment(phone, now, 2, 500, 12, 3, "pkt2")
        repo.advanceToConfirmed(ok)
        repo.advanceToFailed(ko)
        repo.advanceToFailed(ok)
        assertEquals("confirmed", status(ok))
        // A failed in-flight payment is stored with status "rejected".
        assertEquals("rejected", status(ko))
    }

    private suspend fun reason(id: Long) = repo.observePayments(phone).first().single { it.id == id }.syncRejectedReason

    @Test fun staleSweepTagsOnlyPayingRowsOlderThanTheCutoff() = runBlocking {
        // Rows with status "committed" are the ones the sweep treats as still paying.
        val old = row(500, "committed", ageMs = 20_000)
        val fresh = row(500, "committed", ageMs = 5_000)
        // Read as an age, the cutoff is now - 10_000. Only the row 20_000 ms old is older than
        // that, so one row is tagged with reason "orphan".
        assertEquals(1, repo.failStalePayingRows(10_000)) // an age
        assertEquals("orphan", reason(old))
        assertNull(reason(fresh))
        // Read as a point in time, now - 1_000 lies after both rows. The result of 2 shows the row
        // tagged earlier is counted again.
        assertEquals(2, repo.failStalePayingRows(now - 1_000)) // an absolute cutoff
        assertEquals("orphan", reason(fresh))
    }

    /**
     * Both rows start as rejected. The one 20_000 ms old is confirmed and the one 60_000 ms old is
     * not, so the acceptance window ends somewhere between those two ages.
     */
    @Test fun lateAckConfirmsAFailedRowOnlyInsideTheWindow() = runBlocking {
        val recent = row(500, "rejected", ageMs = 20_000)
        val old = row(500, "rejected", ageMs = 60_000)
        assertTrue(repo.confirmLateAck(recent))
        assertEquals("confirmed", status(recent))
        assertFalse(repo.confirmLateAck(old))
        assertEquals("rejected", status(old))
    }

    /**
     * With no account row, the balance is 1_000 in topups minus 300 confirmed = 700. The rejected
     * 200 is ignored, and serverBacked is false.
     */
    @Test fun withoutServerAnchorBalanceIsTopupsMinusConfirmedPayments() = runBlocking {
        db.passengerTopupDao().insertAll(listOf(PassengerTopupEntity(phone = phone, serverId = 1, amount = 1_000, createdAtMs = 0)))
        row(300, "confirmed")
        row(200, "rejected")
        assertEquals(Balance(700, loaded = true, serverBacked = false), repo.observeBalance(phone).first())
    }

    /**
     * The account row anchors the balance at 500, and the 9_000 topup is then ignored. Only the
     * unsynced confirmed 120 is debited: 500 - 120 = 380. The synced 70 and the 40 the server
     * rejected are not subtracted, yet countUnsynced still counts the 40 together with the 120.
     */
    @Test fun withServerAnchorBalanceIsAvailableMinusUnsyncedDebit() = runBlocking {
        db.passengerAccountDao().upsert(PassengerAccountEntity(phone, 500, now))
        db.passengerTopupDao().insertAll(listOf(PassengerTopupEntity(phone = phone, serverId = 1, amount = 9_000, createdAtMs = 0)))
        row(120, "confirmed")
        row(70, "confirmed", syncedAt = now)
        row(40, "confirmed", serverStatus = "rejected")
        assertEquals(Balance(380, loaded = true, serverBacked = true), repo.observeBalance(phone).first())
        assertEquals(2, repo.countUnsynced(phone))
    }

    @Test fun pulledBalanceIsAdoptedOnlyOnceNothingIsUnsyncedAndTopupsDedupOnServerId() = runBlocking {
        // The server reports one topup with server id 11 of 1_000; its balance ends up stored as
        // 700.
        passengerReply = NetResult.Ok(PassengerState(phone, PassengerBalance(1_000, 300, 0, 300, 700),
            listOf(TopupEntry(11, 1_000, 5))))
        val pending = row(300, "confirmed")

        // The pull succeeds, but while a row is unsynced no account row is written, so the balance
        // stays local.
        assertTrue(repo.pullTopups(phone))
        assertNull(db.passengerAccountDao().get(phone))
        assertFalse(repo.observeBalance(phone).first().serverBacked)

        // Once nothing is unsynced, the next pull stores the server balance with the clock time.
        db.passengerPaymentDao().markSyncedById(pending, now)
        assertTrue(repo.pullTopups(phone))
        assertEquals(PassengerAccountEntity(phone, 700, now), db.passengerAccountDao().get(phone))
        assertEquals(Balance(700, loaded = true, serverBacked = true), repo.observeBalance(phone).first())
        // The total is still 1_000 after two pulls of server id 11, so the repeat topup was not
        // inserted twice.
        assertEquals(1_000, db.passengerTopupDao().observeTotal(phone).first())
    }
}
