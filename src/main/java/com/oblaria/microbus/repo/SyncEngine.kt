package com.oblaria.microbus.repo

import android.content.Context
import android.util.Log

import com.oblaria.microbus.net.ConnectivityWatcher
import com.oblaria.microbus.net.EventStream
import com.oblaria.microbus.net.NetResult
import com.oblaria.microbus.session.AppRole
import com.oblaria.microbus.session.Session
import com.oblaria.microbus.trip.TripRepository

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Process-scoped sync engine. [start] registers three triggers:
 *  - connectivity coming online ([ConnectivityWatcher.online])
 *  - any event from [EventStream.events]
 *  - explicit [requestSync] calls (including delayed retries)
 *
 * Every trigger goes through the same channel, and passes are serialised by
 * a mutex so a flapping network doesn't run them concurrently.
 *
 * Passenger pass:
 *   1. PUSH unsynced payments
 *   2. PULL topups
 *   3. Refresh the catalog if stale
 *
 * Driver pass:
 *   1. Claim untagged trip rows
 *   2. PUSH unsynced fares
 *   3. PULL claimable payments
 *   4. PULL driver config
 *   5. PULL withdrawals
 *   6. Refresh the catalog if stale
 */
object SyncEngine {
    private const val tag = "SyncEngine"

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Eight pending triggers is the limit; tryEmit drops any beyond that, which only loses
     * redundant nudges because each pass syncs everything.
     */
    private val triggers = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    private val mutex = Mutex()

    @Volatile private var started = false

    @Volatile private var passenger: PassengerRepository? = null
    @Volatile private var driver: DriverRepository? = null
    @Volatile private var withdrawals: WithdrawalRepository? = null
    @Volatile private var trips: TripRepository? = null

    // Backoff state for failed runs. A run "fails" when any phase can't reach
    // the network; successful runs clear it. While consecutiveFailures > 0 we
    // keep exactly one delayed retry queued so a transient outage recovers on
    // its own.
    internal val backoff = BackoffPolicy()
    @Volatile private var consecutiveFailures = 0
    private var retryJob: Job? = null

    // The catalog-refresh side-effect (below) must not fire on every pass.
    @Volatile private var catalogRefreshedAt = 0L
    private const val CATALOG_REFRESH_MS = 6 * 3_600_000L   // 6 hours

    /**
     * Idempotent. Binds the repositories and subscribes the internal flows
     * once, on the first call.
     */
    fun start(context: Context) {
        if (started) return
        started = true
        val appCtx = context.applicationContext
        passenger = PassengerRepository.get(appCtx)
        driver = DriverRepository.get(appCtx)
        withdrawals = WithdrawalRepository.get(appCtx)
        trips = TripRepository.get(appCtx)

        scope.launch {
            ConnectivityWatcher.online.collect { nowOnline ->
                if (nowOnline) requestSync()
            }
        }
        scope.launch {
            EventStream.events.collect {
                // Any event nudges a sync; events are not filtered by type.
                requestSync()
            }
        }
        scope.launch {
            // The collector runs one pass at a time, so triggers that arrive during a pass wait in
            // the buffer and run afterwards.
            triggers.collect { runOnce() }
        }
    }

    /** Ask the engine to start a pass. Dropped if the trigger buffer is full. */
    fun requestSync() {
        triggers.tryEmit(Unit)
    }

    /** Run a sync pass right away and report whether it succeeded. */
    suspend fun syncNow(): Boolean = runOnce()

    /**
     * How many locally recorded payments are still waiting to reach the
     * server, for whoever's signed in.
     *
     * 0 covers every non-tracked situation at once: no one signed in, a
     * session missing its required ids, and a repository not yet bound.
     */
    suspend fun unsyncedCount(): Int {
        val s = Session.info
        return when (s.role) {
            null -> 0
            AppRole.Passenger ->
                s.phone?.let { passenger?.countUnsynced(it) } ?: 0
            AppRole.Driver ->
                if (s.busId == null || s.phone == null) 0
                else driver?.unsyncedPayments(s.busId, s.phone)?.size ?: 0
        }
    }

    private suspend fun runOnce(): Boolean {
        // A pass only runs for an authenticated session; otherwise it counts
        // as done without touching the backoff state.
        return mutex.withLock {
            val s = Session.info
            // Returning true here skips the failure branch, so a signed-out session neither counts
            // a failure nor queues a retry.
            if (!s.isAuthenticated) return@withLock true
            val ok = try {
                // Refresh the access token first; any failure here or in the
                // passes below lands in the catch and counts as a failed pass.
                AuthRepository.ensureFreshToken()
                when (s.role) {
                    AppRole.Passenger -> {
                        val phone = s.phone
                        if (phone.isNullOrBlank()) {
                            Log.w(tag, "passenger session without phone — skipping pass")
                            true   // misconfigured, not a network failure — don't back off
                        } else passengerPass(phone)
                    }
                    AppRole.Driver -> {
                        val busId = s.busId
                        val phone = s.phone
                        if (busId == null || phone.isNullOrBlank()) {
                            Log.w(tag, "driver session missing busId/phone — skipping pass")
                            true
                        } else driverPass(busId, phone)
                    }
                    null -> true
                }
            } catch (e: Throwable) {
                // A cancelled caller is no failed pass.
                if (e is CancellationException) throw e
                Log.w(tag, "sync pass failed: ${e.message}")
                false
            }

            if (ok) {
                consecutiveFailures = 0
                // A success cancels any pending retry so a stale timer doesn't fire an extra pass
                // after recovery.
                retryJob?.cancel()
                retryJob = null
            } else {
                consecutiveFailures++
                scheduleRetry()
            }
            ok
        }
    }

    /**
     * Queue ONE delayed retry, cancelling any previously queued one, so
     * back-to-back failures don't stack runs. The retry goes through the
     * normal trigger channel, so the mutex still serialises it against any
     * other sync that races in.
     */
    private fun scheduleRetry() {
        // consecutiveFailures is already incremented, so the first failure asks the policy for its
        // delay at count 1.
        val delayMs = backoff.delayMs(consecutiveFailures)
        Log.i(tag, "sync failed ($consecutiveFailures in a row) — retrying in ${delayMs / 1000}s")
        // Only the latest retry survives; three failures in a row leave one queued timer, not
        // three.
        retryJob?.cancel()
        retryJob = scope.launch {
            delay(delayMs)
            // The retry emits a trigger rather than calling runOnce directly, so it still waits on
            // the mutex.
            requestSync()
        }
    }

    // Each phase returns false when it couldn't complete, which marks the
    // whole pass as failed. An unbound repository is not treated as a failure.

    private suspend fun passengerPass(phone: String): Boolean {
        val repo = passenger ?: run { Log.w(tag, "passenger repo not bound"); return true }
        // Every phase runs even if an earlier one fails, so topups and the catalog are still
        // pulled when the push fails; the results are combined only at the end.
        val payments = repo.pushUnsyncedPayments(phone)
        val topups = repo.pullTopups(phone)
        val catalog = refreshCatalogIfStale()
        // Any PushResult other than Failed counts as success here.
        return payments != PushResult.Failed && topups && catalog
    }

    private suspend fun driverPass(busId: Int, auditPhone: String): Boolean {
        val repo = driver ?: run { Log.w(tag, "driver repo not bound"); return true }
        val withdrawalRepo = withdrawals ?: run { Log.w(tag, "withdrawal repo not bound"); return true }

        // Tag any trip rows that don't yet carry a sync id before uploading.
        trips?.claimUntaggedRows()

        val fares = repo.pushUnsyncedFares(busId, auditPhone)
        val claimable = repo.pullClaimable(busId)
        val config = repo.pullConfig(busId)
        val withdrawalsPulled = withdrawalRepo.pullAll(busId)
        val catalog = refreshCatalogIfStale()
        // As in the passenger pass, one failing phase does not stop the rest but makes the whole
        // pass fail and back off.
        return fares != PushResult.Failed && claimable && config && withdrawalsPulled && catalog
    }

    /**
     * Re-read the account via [AuthRepository.me] at most once every
     * [CATALOG_REFRESH_MS]. Returns true when no refresh was due, otherwise
     * whether the refresh succeeded.
     */
    private suspend fun refreshCatalogIfStale(): Boolean {
        val now = System.currentTimeMillis()
        // With catalogRefreshedAt starting at 0, the first pass after process start always
        // refreshes.
        if (now - catalogRefreshedAt < CATALOG_REFRESH_MS) return true
        val fresh = AuthRepository.me() is NetResult.Ok
        // The timestamp moves only on success, so a failed refresh is retried on the next pass
        // instead of waiting 6 hours.
        if (fresh) catalogRefreshedAt = now
        return fresh
    }
}
