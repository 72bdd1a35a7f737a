package com.oblaria.microbus.repo

import android.content.Context
import android.util.Log
import com.oblaria.microbus.core.Constants
import com.oblaria.microbus.net.BackendApi
import com.oblaria.microbus.net.BackendClient
import com.oblaria.microbus.net.FareEntry
import com.oblaria.microbus.net.NetResult
import com.oblaria.microbus.net.PassengerSyncEntry
import com.oblaria.microbus.session.ServerClock
import com.oblaria.microbus.trip.PassengerAccountDao
import com.oblaria.microbus.trip.PassengerAccountEntity
import com.oblaria.microbus.trip.PassengerPaymentDao
import com.oblaria.microbus.trip.PassengerPaymentEntity
import com.oblaria.microbus.trip.PassengerTopupDao
import com.oblaria.microbus.trip.PassengerTopupEntity
import com.oblaria.microbus.trip.TripDatabase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Pure correlation: turn a sync batch + per-packet server results into local DB
 * mutations.
 *
 * An accepted result becomes [PassengerSyncAction.MarkSynced]; a "rejected"
 * result becomes [PassengerSyncAction.MarkRejected] (reason defaults to
 * "unknown"); anything else stays pending and retries.
 */
fun correlatePassengerSync(
    rows: List<PassengerPaymentEntity>,
    results: List<PassengerSyncEntry>,
    tag: String = "PassengerRepo",
): List<PassengerSyncAction> {
    if (results.isEmpty()) {
        Log.w(tag, "sync OK but empty results — will retry")
        return emptyList()
    }
    // Results are matched to rows by position, so a length mismatch makes every pairing suspect
    // and the whole batch is dropped.
    if (results.size != rows.size) {
        // Skip and retry rather than mis-attribute results to the wrong rows.
        Log.w(tag, "sync result size ${results.size} != batch ${rows.size}")
        return emptyList()
    }

    val actions = ArrayList<PassengerSyncAction>(rows.size)
    rows.forEachIndexed { i, row ->
        val r = results[i]
        when {
            // Acceptance is checked before the status string, so an entry that is accepted is
            // marked synced whatever its status says.
            r.isAccepted -> actions += PassengerSyncAction.MarkSynced(
                rowId = row.id,
                serverStatus = r.state,
            )
            r.status == "rejected" -> {
                val reason = r.reason ?: "unknown"
                Log.w(tag, "passenger packet rejected id=${row.id} reason=$reason")
                actions += PassengerSyncAction.MarkRejected(
                    rowId = row.id,
                    reason = reason,
                )
            }
            else -> {
                // Producing no action leaves the row unsynced, so it is picked up again by the
                // next sync batch.
                Log.w(tag, "unknown sync status: ${r.status}")
                // unknown → leave row pending and retry later (safe default)
            }
        }
    }
    return actions
}

suspend fun applyPassengerSyncActions(
    actions: List<PassengerSyncAction>,
    dao: PassengerPaymentDao,
    nowMs: Long = System.currentTimeMillis(),
) {
    for (a in actions) {
        when (a) {
            is PassengerSyncAction.MarkSynced -> {
                // All rows in one batch share the same timestamp, taken once when the call starts.
                dao.markSyncedById(a.rowId, nowMs)
                // A null server state still marks the row synced; only the status update is
                // skipped.
                a.serverStatus?.let { dao.markServerStatus(a.rowId, it) }
            }
            is PassengerSyncAction.MarkRejected -> {
                dao.markRejected(a.rowId, a.reason)
            }
        }
    }
}

/**
 * Passenger-side data layer. The single front door for:
 *   • the balance (observed live from local rows + the last server-adopted anchor),
 *   • top-ups (pulled from the server),
 *   • BLE-paid fares (recorded as "Paying" around the hop, then advanced to Confirmed or Failed),
 *   • the sync exchange (push unsynced → correlate → record; pull top-ups/fares/balance → local).
 */
class PassengerRepository(
    private val payments: PassengerPaymentDao,
    private val topups: PassengerTopupDao,
    private val account: PassengerAccountDao,
    private val api: BackendApi = BackendClient,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    private val tag = "PassengerRepo"

    /** Live account view, recomputed whenever any of its sources changes. Once a server balance has
     *  been adopted, it is that figure minus the unsynced debit; before that, it is the local top-up
     *  total minus the committed payment total. */
    fun observeBalance(phone: String): Flow<Balance> =
        combine(
            topups.observeTotal(phone),
            payments.observeCommittedTotal(phone),
            payments.observeUnsyncedDebit(phone),
            account.observe(phone),
        ) { topupTotal, committedTotal, unsynced, acct ->
            if (acct != null) {
                // The server figure already includes every synced fare, so only the debit still
                // waiting to be pushed is taken off. With 500 available and 120 unsynced, the
                // shown balance is 380.
                Balance(amount = acct.serverAvailable - unsynced, loaded = true, serverBacked = true)
            } else {
                // Until a server figure has been adopted, the balance is built only from local
                // rows. Top-ups of 1000 and committed fares of 300 give 700.
                Balance(amount = topupTotal - committedTotal, loaded = true, serverBacked = false)
            }
        }.distinctUntilChanged()

    fun observeTopups(phone: String): Flow<List<PassengerTopupEntity>> = topups.observeForPhone(phone)

    fun observePayments(phone: String): Flow<List<PassengerPaymentEntity>> = payments.observeForPhone(phone)

    // ── Payments ────────────────────────────────────────────────────────────────────────────────

    /**
     * Record a payment that's starting (the packet is about to be handed over). It stays Paying
     * ('committed') until it is advanced to Confirmed ('confirmed') or Failed ('rejected').
     * Returns the row id so the caller can advance status later.
     */
    suspend fun startInFlightPayment(
        phone: String,
        timestampMs: Long,
        tsSeconds: Int,
        amount: Int,
        routeId: Int,
        vehicleId: Int,
        packetB64: String,
    ): Long = payments.insert(
        PassengerPaymentEntity(
            phone = phone,
            timestampMs = timestampMs,
            tsSeconds = tsSeconds,
            amount = amount,
            routeId = routeId,
            vehicleId = vehicleId,
            status = "committed",
            packetB64 = packetB64,
        ),
    )

    /** Driver acked; upgrade the "Paying" row in place. */
    suspend fun advanceToConfirmed(rowId: Long) {
        // Named for the Paying state, so the DAO is expected to move only rows still in Paying.
        payments.advancePayingStatus(rowId, "confirmed")
    }

    /** Payment didn't go through; mark the "Paying" row Failed. */
    suspend fun advanceToFailed(rowId: Long) {
        payments.advancePayingStatus(rowId, "rejected")
    }

    /**
     * Sweep "Paying" rows older than [olderThanMs] into "Failed". [olderThanMs] is either an
     * absolute epoch-millis cutoff or, when below [EPOCH_LIKE_MS], an age subtracted from now.
     * Returns the number of rows transitioned.
     */
    suspend fun failStalePayingRows(olderThanMs: Long): Int {
        val now = clock()
        // Values too small to be an epoch timestamp are treated as an age relative to now.
        val cutoff = if (olderThanMs < EPOCH_LIKE_MS) now - olderThanMs else olderThanMs
        val failed = payments.failStalePaying(cutoff)
        if (failed > 0) Log.w(tag, "failed $failed stale Paying row(s) older than $cutoff")
        return failed
    }

    /**
     * A driver's ack arrived late for [rowId]. Asks the DAO to confirm the row within a window of
     * 30 s either side of now. Returns true when a row was confirmed.
     */
    suspend fun confirmLateAck(rowId: Long): Boolean {
        val now = clock()
        // The window is 60 s wide in total. For example, with now = 1_700_000_000_000 the DAO is
        // given 1_699_999_970_000 to 1_700_000_030_000.
        val rescued = payments.confirmLateAck(rowId, now - 30_000L, now + 30_000L)
        if (rescued > 0) {
            Log.i(tag, "late ack confirmed row $rowId")
        }
        return rescued > 0
    }

    /** How many local rows are still unsynced. */
    suspend fun countUnsynced(phone: String): Int = payments.countUnsynced(phone)

    // ── Sync ────────────────────────────────────────────────────────────────────────────────────

    /**
     * Push all unsynced confirmed payment packets to the server, correlate the per-packet results
     * onto local rows, and adopt the returned balance as the server anchor when nothing is left
     * unsynced.
     *
     * Returns [PushResult.NothingToSend] when there are no packets to push, [PushResult.Ok] once the
     * correlation is applied, [PushResult.Failed] on a network or server error (no rows touched).
     */
    suspend fun pushUnsyncedPayments(phone: String): PushResult {
        val unsynced = payments.unsyncedConfirmed(phone)
        if (unsynced.isEmpty()) return PushResult.NothingToSend

        // Only push rows that actually carry packet bytes.
        val signable = unsynced.filter { !it.packetB64.isNullOrBlank() }
        // Unsynced rows without packet bytes are neither pushed nor marked here. They keep
        // counting as unsynced, which blocks the balance adopt below.
        if (signable.isEmpty()) return PushResult.NothingToSend

        // The !! holds because the filter above dropped null and blank packets. The wire list
        // stays index-aligned with signable, and correlation relies on that order.
        val wireList = signable.map { it.packetB64!! }
        // On either error this returns before any local row or the anchor is touched.
        val response = when (val r = api.syncPassenger(phone, wireList)) {
            is NetResult.Ok -> r.value
            is NetResult.NetworkError -> return PushResult.Failed
            is NetResult.ServerError -> return PushResult.Failed
        }
        // Feed the server's wall-clock into ServerClock alongside the local clock reading.
        response.serverTime?.let { ServerClock.observe(it, clock()) }

        val actions = correlatePassengerSync(signable, response.results, tag)
        applyPassengerSyncActions(actions, payments, clock())

        // Runs only after the results are applied, so rows just marked synced no longer count as
        // unsynced. If correlation leaves any row pending, the adopt is skipped and the old anchor
        // stays.
        adoptServerBalanceIfClean(phone, response.balance.available)
        return PushResult.Ok
    }

    /**
     * Pull the server's view of this passenger: insert its top-ups, merge any fares the server has
     * ledgered for us, then adopt the server's balance as the anchor if nothing is unsynced.
     *
     * Returns false on a network or server error, true otherwise.
     */
    suspend fun pullTopups(phone: String): Boolean {
        val response = when (val r = api.getPassenger(phone)) {
            is NetResult.Ok -> r.value
            is NetResult.NetworkError -> return false
            is NetResult.ServerError -> return false
        }
        response.serverTime?.let { ServerClock.observe(it, clock()) }

        val pulled = response.topups.map {
            PassengerTopupEntity(
                phone = phone,
                serverId = it.id,
                amount = it.amount,
                createdAtMs = it.createdAtMs,
            )
        }
        // Every pulled top-up is handed to insertAll. Any de-duplication on serverTopupId depends
        // on the DAO's conflict handling.
        topups.insertAll(pulled)

        // Surface fares the server has recorded for us into the local Payment table. A fare we
        // already have locally (same phone/ts/route/vehicle key, any status) is left alone.
        mergeServerFares(phone, response.fares)

        adoptServerBalanceIfClean(phone, response.balance.available)
        return true
    }

    /**
     * Persist fares the server has ledgered for us into the local Payment table, skipping any that
     * fail [isPlausibleFare] (server JSON is untrusted input) and any already present locally.
     */
    private suspend fun mergeServerFares(phone: String, fares: List<FareEntry>) {
        if (fares.isEmpty()) return
        var merged = 0
        var rejected = 0
        for (f in fares) {
            // A fare that fails the check is counted and dropped, and is never stored.
            if (!isPlausibleFare(f)) {
                rejected++
                continue
            }
            // The duplicate check uses phone, seconds timestamp, route and vehicle only. A local
            // row in any status blocks the server copy, even when the amounts differ.
            val existing = payments.findByKey(phone, f.tsSeconds, f.routeId, f.vehicleId)
            if (existing == null) {
                // Rows restored from the server have no packet, so they are never pushed again.
                // They are stamped as synced now, so they do not count toward the unsynced debit.
                payments.insert(
                    PassengerPaymentEntity(
                        phone = phone,
                        timestampMs = if (f.createdAtMs > 0) f.createdAtMs else f.tsSeconds * 1000L,
                        tsSeconds = f.tsSeconds,
                        amount = f.amount,
                        routeId = f.routeId,
                        vehicleId = f.vehicleId,
                        status = if (f.state == "disputed" || f.state == "released")
                            "rejected"
                        else
                            "confirmed",
                        packetB64 = null, // the server already has this fare; nothing to push
                        syncedAt = clock(),
                        serverStatus = f.state,
                    ),
                )
                merged++
            }
        }
        if (merged > 0) Log.i(tag, "restored $merged fare(s) from the server ledger")
        if (rejected > 0) Log.w(tag, "ignored $rejected implausible fare(s) from the server ledger")
    }

    /** The fail-closed gate on server-JSON fares: amount in 1..[MAX_PLAUSIBLE_FARE], and positive
     *  timestamp, route and vehicle ids. */
    private fun isPlausibleFare(f: FareEntry): Boolean =
        f.amount > 0 &&
                f.amount <= MAX_PLAUSIBLE_FARE &&
                f.tsSeconds > 0 &&
                f.routeId > 0 && f.vehicleId > 0

    /**
     * Adopt the server's `available` as the account anchor only if there are no unsynced payments
     * left. On adoption, rejected rows are also marked reconciled. Returns whether it was adopted.
     */
    internal suspend fun adoptServerBalanceIfClean(phone: String, available: Int): Boolean {
        // Adopting while rows are still unsynced would anchor on a server balance that has not yet
        // seen those debits. The unsynced debit would then be taken off a figure that later drops
        // again.
        val stillUnsynced = payments.countUnsynced(phone)
        if (stillUnsynced > 0) {
            Log.d(tag, "not adopting server balance: $stillUnsynced unsynced row(s)")
            return false
        }
        val now = clock()
        // The server-time field is stamped with the local clock reading, not response.serverTime.
        account.upsert(PassengerAccountEntity(phone = phone, serverAvailable = available, adoptedAtMs = now))
        // Runs only after the anchor is written, so rejected rows are set aside once the server
        // balance they are reconciled against is in place.
        val reconciled = payments.markRejectedReconciled(
            phone,
            now,
        )
        if (reconciled > 0) Log.i(tag, "reconciled $reconciled rejected row(s) against server balance $available")
        return true
    }

    data class Balance(
        val amount: Int,
        val loaded: Boolean,
        val serverBacked: Boolean = false,
    )

    companion object {
        /** The largest fare amount accepted from the server ledger. */
        private const val MAX_PLAUSIBLE_FARE = Constants.FARE_MAX

        /** Boundary between "an age in ms" and "an absolute epoch" for a `failStalePaying`
         *  threshold (2001-09-09 in ms). Below it, treat the value as an age and subtract from now. */
        private const val EPOCH_LIKE_MS = 1_000_000_000_000L

        // Process-wide singleton.

        @Volatile
        private var instance: PassengerRepository? = null
        fun get(context: Context): PassengerRepository {
            // The fast path reads the volatile field without taking a lock. Once the field is set
            // it is never cleared, so the double-checked path below runs at most once per process.
            if (instance != null) {
                return instance!!
            }

            synchronized(this) {
                if (instance == null) {
                    // The database is opened inside the lock, so concurrent first calls share a
                    // single repository and a single set of DAOs.
                    val db = TripDatabase.get(context)
                    instance = PassengerRepository(
                        db.passengerPaymentDao(),
                        db.passengerTopupDao(),
                        db.passengerAccountDao(),
                    )
                }

                return instance!!
            }
        }
    }
}
