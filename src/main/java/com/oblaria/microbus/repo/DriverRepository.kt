package com.oblaria.microbus.repo

import android.content.Context
import android.util.Log
import com.oblaria.microbus.net.BackendApi
import com.oblaria.microbus.net.BackendClient
import com.oblaria.microbus.net.DriverSyncEntry
import com.oblaria.microbus.net.NetResult
import com.oblaria.microbus.session.ServerClock
import com.oblaria.microbus.session.Session
import com.oblaria.microbus.trip.DriverClaimableDao
import com.oblaria.microbus.trip.DriverClaimableEntity
import com.oblaria.microbus.trip.TripDao
import com.oblaria.microbus.trip.TripDatabase
import com.oblaria.microbus.trip.TripPaymentEntity
import com.oblaria.microbus.trip.UnsentSummary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Correlator: maps server [DriverSyncEntry] rows back to the local
 * [TripPaymentEntity] rows of the batch, by row order. On any inconsistency the
 * function returns an empty list so the caller leaves rows untouched for the
 * next sync (rather than risking a wrong-row mark-synced).
 *
 * Pure: no [TripDao]. The Android [Log] calls are the only framework dep.
 */
fun correlateDriverSync(
    rows: List<TripPaymentEntity>,
    results: List<DriverSyncEntry>,
    tag: String = "DriverRepo",
): List<DriverSyncAction> {
    if (results.isEmpty()) {
        // Server returned an empty result list — leave the rows as they are so
        // the next sync can try again.
        Log.w(tag, "driver sync OK but empty results — will retry")
        return emptyList()
    }
    // A count mismatch means positions cannot be trusted, so no row is marked at all.
    if (results.size != rows.size) {
        Log.w(tag, "driver sync result size ${results.size} != batch ${rows.size}")
        return emptyList()
    }
    val out = ArrayList<DriverSyncAction>(rows.size)
    // Results are matched to rows by position, so the server must return them in batch order.
    rows.forEachIndexed { i, row ->
        val r = results[i]
        // A status that is neither accepted nor rejected adds no action, so that row stays as it
        // is and is retried next sync.
        when {
            r.isAccepted -> out += DriverSyncAction.MarkSynced(
                rowId = row.id,
                phoneLast4 = r.phoneLast4,
            )
            r.status == "rejected" -> {
                val reason = r.reason ?: "unknown"
                Log.w(tag, "driver fare rejected id=${row.id} reason=$reason")
                out += DriverSyncAction.MarkRejected(rowId = row.id, reason = reason)
            }
            else -> Log.w(tag, "unknown driver sync status: ${r.status}")
        }
    }
    return out
}

/**
 * Apply the [DriverSyncAction] list to the DAO: synced rows are marked in one
 * batch, then their phone suffixes are stored, then rejections are recorded.
 */
suspend fun applyDriverSyncActions(
    actions: List<DriverSyncAction>,
    dao: TripDao,
    nowMs: Long = System.currentTimeMillis(),
) {
    val synced = actions.filterIsInstance<DriverSyncAction.MarkSynced>()
    // An empty id list is skipped, so the DAO is not called with nothing to mark.
    if (synced.isNotEmpty()) {
        dao.markSynced(synced.map { it.rowId }, nowMs)
    }
    // Phone suffixes are written only for rows already marked synced, and a null suffix writes
    // nothing.
    synced.forEach { a ->
        a.phoneLast4?.let { dao.markPhoneLast4(a.rowId, it) }
    }
    actions.filterIsInstance<DriverSyncAction.MarkRejected>().forEach { a ->
        dao.markRejected(a.rowId, a.reason)
    }
}

/**
 * Local-first driver display + sync:
 * [observeClaimable]/[observeUnsent] read Room (never the network); [pushUnsyncedFares]
 * uploads the cached fare packets; [pullClaimable] caches the server's view;
 * [pullConfig] hands the bus key to [onBusKey] and caches the route/fare config.
 */
class DriverRepository(
    private val claimable: DriverClaimableDao,
    private val trips: TripDao,
    private val api: BackendApi = BackendClient,
    private val onBusKey: (String?) -> Unit = { Session.setBusKey(it) },
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val tag = "DriverRepo"

    data class Claimable(val total: Int, val count: Int, val loaded: Boolean)
    data class DriverConfig(val routeId: Int?, val fareAmount: Int?)

    // A missing row maps to loaded = false, so "not yet fetched" can be told apart from a real
    // zero total.
    fun observeClaimable(busId: Int): Flow<Claimable> =
        claimable.observeForBus(busId).map { e ->
            if (e == null) Claimable(0, 0, false)
            else Claimable(e.totalClaimable, e.claimableCount, true)
        }

    fun observeConfig(busId: Int): Flow<DriverConfig> =
        claimable.observeForBus(busId).map { e ->
            DriverConfig(e?.routeId, e?.fareAmount)
        }

    fun observeUnsent(busId: Int, phone: String): Flow<UnsentSummary?> =
        trips.observeUnsent(busId, phone)

    /**
     * Uploads the unsynced fare packets for this bus, then applies the server's
     * per-packet results locally. Rows tagged for another bus are skipped and logged.
     */
    suspend fun pushUnsyncedFares(busId: Int, phone: String): PushResult {
        val all = trips.unsyncedPayments(busId, phone)
        // The query is already scoped to busId; this second filter keeps any row tagged for
        // another bus out of the upload and out of the correlation below.
        val unsynced = all.filter { it.busId == busId }
        val quarantined = all.size - unsynced.size
        if (quarantined > 0) Log.w(tag, "quarantined $quarantined fare row(s) tagged for another bus")
        if (unsynced.isEmpty()) return PushResult.NothingToSend

        val result = api.syncDriver(unsynced.map { it.packetB64 })
        return when (result) {
            is NetResult.Ok -> {
                // The server time is paired with the local clock reading taken here, as close to
                // the response as possible.
                result.value.serverTime?.let { ServerClock.observe(it, clock()) }
                val actions = correlateDriverSync(unsynced, result.value.results, tag)
                // Results are applied only after they are matched to the uploaded rows, so each
                // row's local state changes only from its own result.
                applyDriverSyncActions(actions, trips, clock())
                PushResult.Ok
            }
            is NetResult.NetworkError, is NetResult.ServerError -> PushResult.Failed
        }
    }

    /** False on network or server failure; the cached value is left as it is. */
    suspend fun pullClaimable(busId: Int): Boolean =
        when (val r = api.getDriver(busId)) {
            is NetResult.Ok -> {
                val prev = claimable.getForBus(busId)
                // Server nulls for routeId/fareAmount keep the cached values, so a response
                // without config never erases what pullConfig stored; totals always come from the
                // server.
                claimable.upsert(
                    DriverClaimableEntity(
                        busId = busId,
                        totalClaimable = r.value.totalClaimable,
                        claimableCount = r.value.claimableCount,
                        routeId = r.value.routeId ?: prev?.routeId,
                        fareAmount = r.value.fareAmount ?: prev?.fareAmount,
                        lastSeenAtMs = clock(),
                    ),
                )
                true
            }
            is NetResult.NetworkError, is NetResult.ServerError -> false
        }

    /**
     * Fetches the driver config, hands the bus key to [onBusKey] and caches
     * routeId/fareAmount. False on failure or when the config names another vehicle.
     */
    suspend fun pullConfig(busId: Int): Boolean =
        when (val r = api.getDriverConfig()) {
            is NetResult.Ok -> {
                // A null vehicleId is accepted as this bus; only a different, non-null id is
                // rejected, and then neither the bus key nor the cache is touched.
                if (r.value.vehicleId != null && r.value.vehicleId != busId) {
                    // Config belongs to another vehicle: ignore it entirely.
                    Log.w(tag, "config vehicleId ${r.value.vehicleId} != session bus $busId — ignoring")
                    false
                } else {
                    // The key is handed over before the cache write, so it is set even if the
                    // upsert throws.
                    onBusKey(r.value.busKeyHex)
                    val prev = claimable.getForBus(busId)
                    // Totals and lastSeenAtMs are carried over from the cached row, so a config
                    // pull never resets claimable figures; with no cached row they start at 0 and
                    // now.
                    claimable.upsert(
                        DriverClaimableEntity(
                            busId = busId,
                            totalClaimable = prev?.totalClaimable ?: 0,
                            claimableCount = prev?.claimableCount ?: 0,
                            routeId = r.value.routeId ?: prev?.routeId,
                            fareAmount = r.value.fareAmount ?: prev?.fareAmount,
                            lastSeenAtMs = prev?.lastSeenAtMs ?: clock(),
                        ),
                    )
                    true
                }
            }
            is NetResult.NetworkError, is NetResult.ServerError -> false
        }

    /** The unsynced fare queue for this bus. */
    suspend fun unsyncedPayments(busId: Int, phone: String): List<TripPaymentEntity> =
        trips.unsyncedPayments(busId, phone)

    companion object {
        @Volatile private var instance: DriverRepository? = null
        // Double-checked locking: the volatile read skips the lock once an instance exists, and
        // the second null check inside the lock keeps a racing caller from building a second
        // repository.
        fun get(context: Context): DriverRepository = instance ?: synchronized(this) {
            instance ?: run {
                val db = TripDatabase.get(context)
                DriverRepository(db.driverClaimableDao(), db.tripDao())
            }.also { instance = it }
        }
    }
}
