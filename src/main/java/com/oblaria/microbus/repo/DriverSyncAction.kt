/*
 * Per-row sync outcomes that correlateDriverSync builds and applyDriverSyncActions writes to the
 * DAO.
 */
package com.oblaria.microbus.repo

sealed class DriverSyncAction {
    data class MarkSynced(val rowId: Long, val phoneLast4: String? = null) : DriverSyncAction()
    data class MarkRejected(val rowId: Long, val reason: String) : DriverSyncAction()
}
