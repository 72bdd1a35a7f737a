package com.oblaria.microbus.repo

import android.util.Log
import com.oblaria.microbus.net.DriverSyncEntry
import com.oblaria.microbus.trip.TripDao
import com.oblaria.microbus.trip.TripPaymentEntity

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
