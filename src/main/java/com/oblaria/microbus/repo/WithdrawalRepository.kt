package com.oblaria.microbus.repo

import android.content.Context
import android.util.Log

import com.oblaria.microbus.net.BackendApi
import com.oblaria.microbus.net.BackendClient
import com.oblaria.microbus.net.NetResult
import com.oblaria.microbus.net.WithdrawalRequest
import com.oblaria.microbus.trip.DriverWithdrawalAckEntity
import com.oblaria.microbus.trip.DriverWithdrawalDao
import com.oblaria.microbus.trip.DriverWithdrawalEntity
import com.oblaria.microbus.trip.DriverWithdrawalIntentEntity
import com.oblaria.microbus.trip.TripDatabase

import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.flow.Flow

/**
 * Driver-app view of the bus withdrawal lifecycle.
 * Room is a cache + read model; the backend is authoritative.
 *
 * Reconciliation strategy:
 *  - [pullAll] GETs `/Driver/withdrawals` and upserts whichever rows the
 *    backend currently shows (pending + history in one read).
 *  - [upsertOne] is for the in-line response from POST /Driver/withdrawals.
 *  - [observePending] / [observeHistory] give the UI two reactive views
 *    backed by the same Room table.
 */
class WithdrawalRepository(
    private val dao: DriverWithdrawalDao,
    private val api: BackendApi = BackendClient,
    private val clock: () -> Long = System::currentTimeMillis,
    private val newRequestId: () -> String = { UUID.randomUUID().toString() },
) {

    fun observePending(busId: Int): Flow<DriverWithdrawalEntity?> = dao.observePending(busId)

    fun observeHistory(busId: Int): Flow<List<DriverWithdrawalEntity>> = dao.observeForBus(busId)

    /** Newest decided row for [busId] that the driver hasn't yet acknowledged. */
    fun observeUnacknowledgedDecision(busId: Int): Flow<DriverWithdrawalEntity?> =
        dao.observeUnacknowledgedDecision(busId)

    /** Call after the driver has seen the decision UI for [id]. */
    suspend fun acknowledgeDecision(id: Long) {
        dao.acknowledge(
            DriverWithdrawalAckEntity(id),
        )
    }

    /**
     * GET /Driver/withdrawals → upsert every entry (pending first, then the
     * rest). Returns `true` on a successful round-trip; `false` when the
     * network is unavailable or the server returned an error.
     *
     * Side effect on the first successful pull for a bus (since this
     * repository was created or [forgetAckSeeding] was called): mark every
     * currently-decided-not-yet-acked row as acked, so only decisions that
     * arrive afterwards surface to the driver.
     */
    suspend fun pullAll(busId: Int): Boolean {
        val result = api.listMyWithdrawals()
        return when (result) {
            is NetResult.Ok -> {
                val all = buildList {
                    // The pending row goes in before the history list, so if the same id appears
                    // in both, the history copy is upserted last.
                    result.value.pending?.let { add(it) }
                    addAll(result.value.withdrawals)
                }
                // Skips the DAO call on an empty response; rows already cached are not removed
                // when the backend no longer lists them.
                if (all.isNotEmpty()) {
                    // One timestamp is taken for the whole batch, so every row from a pull shares
                    // the same lastSyncedAtUtcMs.
                    val ts = clock()
                    dao.upsertAll(all.map { it.toEntity(ts) })
                }
                // Seeding runs only after a successful round-trip, and even when the backend
                // returned no rows, so a bus is marked seeded once per repository lifetime or per
                // forgetAckSeeding call.
                if (busId !in seededAcks) {
                    // Runs after the upsert, so decisions that arrived in this same response are
                    // also marked acked and never surface to the driver.
                    dao.acknowledgeAllDecided(busId)
                    seededAcks.add(busId)
                }
                true
            }
            is NetResult.NetworkError, is NetResult.ServerError -> false
        }
    }

    /**
     * Buses for which [pullAll] has already acknowledged the decided rows.
     * A concurrent set because it may be touched from different threads.
     */
    private val seededAcks: MutableSet<Int> =
        Collections.newSetFromMap(ConcurrentHashMap())

    /** Drop the per-bus seed flags. */
    fun forgetAckSeeding() { seededAcks.clear() }

    /**
     * Insert one row — used when the POST response carries a snapshot of
     * the new withdrawal.
     */
    suspend fun upsertOne(w: WithdrawalRequest) {
        dao.upsertAll(listOf(w.toEntity(clock())))
    }

    /**
     * Request a new withdrawal for [busId].
     *
     * The Idempotency-Key for the underlying POST is owned by the
     * `DriverWithdrawalIntentEntity` row — created at first call, retained
     * across retries until the backend returns Created, 409, NoFares or
     * another non-5xx refusal. A network error, 429 or 5xx leaves the intent
     * in place so the next [requestNew] tap replays the same UUID.
     */
    suspend fun requestNew(busId: Int): WithdrawOutcome {
        // Reuse any in-flight intent for this bus so retries share the same
        // Idempotency-Key.
        val intent = dao.getIntent(busId) ?: run {
            // The intent row is written before the POST so the key survives a crash or process
            // death between sending and getting a reply.
            val e = DriverWithdrawalIntentEntity(
                busId = busId,
                clientRequestId = newRequestId(),
                createdAtMs = clock(),
            )
            dao.upsertIntent(e)
            e
        }
        // The key sent is the stored intent's id, not a new one, so a retry after Offline,
        // Throttled or a 5xx replays the same request the backend may already have seen.
        return when (val result = api.requestWithdrawal(intent.clientRequestId)) {
            is NetResult.Ok -> {
                // The intent is cleared before caching the result; a failure in the upsert then
                // cannot make the next tap replay a key that already created a withdrawal.
                dao.deleteIntent(busId)
                val w = result.value
                upsertOne(w)
                WithdrawOutcome.Created(w)
            }
            is NetResult.NetworkError -> WithdrawOutcome.Offline
            is NetResult.ServerError -> {
                when (result.httpStatus) {
                    409 -> {
                        dao.deleteIntent(busId)
                        // Pull to get the current pending row so the UI has
                        // something meaningful to render.
                        pullAll(busId)
                        WithdrawOutcome.AlreadyPending
                    }
                    429 -> WithdrawOutcome.Throttled
                    400 -> {
                        // The backend reports "no fares" as a string-keyed
                        // error code in the body; any other 400 is a refusal.
                        val body = result.body.orEmpty()
                        // Plain substring match on the raw body; a null body counts as empty and
                        // so becomes Failed, not NoFares.
                        if (body.contains("noFaresToWithdraw")) {
                            dao.deleteIntent(busId)
                            WithdrawOutcome.NoFares
                        } else {
                            Log.w(tag, "withdrawal request refused with ${result.httpStatus}")
                            dao.deleteIntent(busId)
                            WithdrawOutcome.Failed(result.httpStatus)
                        }
                    }
                    in 500..599 -> {
                        // Keep the intent row so the next tap retries with the
                        // same Idempotency-Key.
                        WithdrawOutcome.Failed(result.httpStatus)
                    }
                    else -> {
                        Log.w(tag, "withdrawal request refused with ${result.httpStatus}")
                        dao.deleteIntent(busId)
                        WithdrawOutcome.Failed(result.httpStatus)
                    }
                }
            }
        }
    }

    // Goes straight to the backend and does not touch the cache; callers need a later pullAll to
    // see the cancelled status.
    suspend fun cancel(id: Long): NetResult<Unit> = api.cancelWithdrawal(id)

    companion object {
        private const val tag = "WithdrawalRepo"

        @Volatile private var instance: WithdrawalRepository? = null
        // Double-checked locking on the volatile field: the first read skips the lock once set,
        // the second stops two threads each building a repository.
        fun get(context: Context): WithdrawalRepository = instance ?: synchronized(this) {
            instance ?: WithdrawalRepository(
                dao = TripDatabase.get(context).driverWithdrawalDao(),
            ).also { instance = it }
        }
    }
}

private fun WithdrawalRequest.toEntity(now: Long): DriverWithdrawalEntity =
    DriverWithdrawalEntity(
        id = id,
        busId = busId,
        totalAmount = totalAmount,
        fareCount = fareCount,
        status = status,
        requestedAt = requestedAt,
        decidedAt = decidedAt,
        decidedBy = decidedBy,
        decisionNote = decisionNote,
        lastSeenAtMs = now,
    )
