package com.oblaria.microbus.repo

/** One marking to persist about a passenger row after sync. */
sealed class PassengerSyncAction {
    /**
     * The server status is optional; null means none was reported.
     */
    data class MarkSynced(val rowId: Long, val serverStatus: String? = null) : PassengerSyncAction()
    data class MarkRejected(val rowId: Long, val reason: String) : PassengerSyncAction()
}
