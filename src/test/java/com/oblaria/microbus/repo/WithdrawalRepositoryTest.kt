/*
 * Tests WithdrawalRepository against a fresh in-memory database and a BackendApi whose
 * requestWithdrawal records every client request id it receives and returns reply, and whose
 * listMyWithdrawals returns listed. The clock is fixed and ids come from a counter ("req-1",
 * "req-2", and so on). That makes it visible when the repository reuses the key stored under
 * getIntent and when it makes a new one. The tests map each backend answer to a WithdrawOutcome,
 * check when the stored key is cleared, and check that only decisions appearing after the first
 * pull surface until acknowledged.
 */
package com.oblaria.microbus.repo

import androidx.room.Room
import com.oblaria.microbus.net.BackendApi
import com.oblaria.microbus.net.MyWithdrawals
import com.oblaria.microbus.net.NetResult
import com.oblaria.microbus.net.WithdrawalRequest
import com.oblaria.microbus.trip.DriverWithdrawalDao
import com.oblaria.microbus.trip.TripDatabase
import java.io.IOException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Withdrawal requests: each backend answer, the idempotency key's lifetime, and decision acks. */
@RunWith(RobolectricTestRunner::class)
class WithdrawalRepositoryTest {
    private val bus = 7
    private lateinit var db: TripDatabase
    private lateinit var dao: DriverWithdrawalDao
    private lateinit var repo: WithdrawalRepository
    /**
     * Every clientRequestId in call order; a repeated value shows the key was reused.
     */
    private val sent = mutableListOf<String>()
    /**
     * Starts as a network failure, so a request is offline until a test sets another reply.
     */
    private var reply: NetResult<WithdrawalRequest> = NetResult.NetworkError(IOException())
    private var listed = MyWithdrawals(null, emptyList())
    /**
     * Counter behind newRequestId; each new key takes the next number.
     */
    private var ids = 0

    private val api = object : BackendApi {
        override suspend fun requestWithdrawal(clientRequestId: String) = reply.also { sent += clientRequestId }
        override suspend fun listMyWithdrawals() = NetResult.Ok(listed)
        override suspend fun syncDriver(packetsB64: List<String>) = error("unused")
        override suspend fun syncPassenger(phone: String, packetsB64: List<String>) = error("unused")
        override suspend fun getDriver(busId: Int) = error("unused")
        override suspend fun getPassenger(phone: String) = error("unused")
        override suspend fun getDriverConfig() = error("unused")
        override suspend fun cancelWithdrawal(withdrawalId: Long) = error("unused")
    }

    @Before fun open() {
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), TripDatabase::class.java)
            .allowMainThreadQueries().build()
        dao = db.driverWithdrawalDao()
        repo = WithdrawalRepository(dao, api, clock = { 1_000 }, newRequestId = { "req-${++ids}" })
    }

    @After fun close() = db.close()

    /**
     * Builds a withdrawal for bus 7. A pending one has no decision time; any other status gets at
     * + 1.
     */
    private fun w(id: Long, status: String, at: Long) =
        WithdrawalRequest(id, bus, 900, 3, status, at, if (status == "pending") null else at + 1, null, null)

    /**
     * Server refusal with its HTTP code and an optional JSON body.
     */
    private fun refused(code: Int, body: String? = null) = NetResult.ServerError(code, body)

    /**
     * Offline, 429 and 503 all keep the stored key, so four calls including the successful one
     * carry "req-1".
     */
    @Test fun retriesAfterOfflineThrottleOr5xxReuseTheSameKeyUntilCreated() = runBlocking {
        assertEquals(WithdrawOutcome.Offline, repo.requestNew(bus))
        reply = refused(429)
        assertEquals(WithdrawOutcome.Throttled, repo.requestNew(bus))
        reply = refused(503)
        assertEquals(WithdrawOutcome.Failed(503), repo.requestNew(bus))
        reply = NetResult.Ok(w(5, "pending", 10))
        assertEquals(WithdrawOutcome.Created(w(5, "pending", 10)), repo.requestNew(bus))
        assertEquals(listOf("req-1", "req-1", "req-1", "req-1"), sent)

        // Created clears the key, and the pending row with id 5 is cached.
        assertNull(dao.getIntent(bus))
        assertEquals(5L, repo.observePending(bus).first()?.id)
        // With the key gone, the next request makes the new id "req-2".
        repo.requestNew(bus)
        assertEquals("req-2", sent.last())
    }

    @Test fun alreadyPendingClearsTheKeyAndRefreshesThePendingRow() = runBlocking {
        listed = MyWithdrawals(w(4, "pending", 10), emptyList())
        // A 409 whose body names withdrawalPending maps to AlreadyPending. The key is cleared, and
        // the pending row is refreshed from listMyWithdrawals, giving id 4.
        reply = refused(409, """{"error":"withdrawalPending"}""")
        assertEquals(WithdrawOutcome.AlreadyPending, repo.requestNew(bus))
        assertNull(dao.getIntent(bus))
        assertEquals(4L, repo.observePending(bus).first()?.id)
    }

    @Test fun refusalsClearTheKey() = runBlocking {
        // A noFaresToWithdraw body maps to NoFares, while any other 400 body or a 403 maps to
        // Failed with the code. Every refusal clears the key, so the three calls carry three fresh
        // ids.
        for ((answer, outcome) in listOf(
            refused(400, """{"error":"noFaresToWithdraw"}""") to WithdrawOutcome.NoFares,
            refused(400, """{"error":"bad"}""") to WithdrawOutcome.Failed(400),
            refused(403) to WithdrawOutcome.Failed(403),
        )) {
            reply = answer
            assertEquals(outcome, repo.requestNew(bus))
            assertNull(dao.getIntent(bus))
        }
        assertEquals(listOf("req-1", "req-2", "req-3"), sent)
    }

    @Test fun decisionsArrivingAfterTheFirstPullSurfaceUntilAcknowledged() = runBlocking {
        // Every decision already made at the first pull is taken as seen, a rejection too.
        listed = MyWithdrawals(null, listOf(w(1, "approved", 10), w(3, "rejected", 5)))
        repo.pullAll(bus)
        assertNull(repo.observeUnacknowledgedDecision(bus).first())

        // Decision 2 appears only in the second pull, so it is the one surfaced.
        listed = MyWithdrawals(null, listOf(w(1, "approved", 10), w(3, "rejected", 5), w(2, "approved", 20)))
        repo.pullAll(bus)
        assertEquals(2L, repo.observeUnacknowledgedDecision(bus).first()?.id)
        // Acknowledging hides the decision but keeps it in the history.
        repo.acknowledgeDecision(2)
        assertNull(repo.observeUnacknowledgedDecision(bus).first())
        assertNotNull(repo.observeHistory(bus).first().singleOrNull { it.id == 2L })
    }
}
