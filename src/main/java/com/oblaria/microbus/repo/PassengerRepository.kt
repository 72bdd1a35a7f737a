package com.oblaria.microbus.repo

import android.util.Log
import com.oblaria.microbus.net.PassengerSyncEntry
import com.oblaria.microbus.trip.PassengerPaymentDao
import com.oblaria.microbus.trip.PassengerPaymentEntity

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
