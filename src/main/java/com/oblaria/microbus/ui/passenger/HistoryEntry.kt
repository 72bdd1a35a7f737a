package com.oblaria.microbus.ui.passenger

/**
 * One trip record; rejectionReason defaults to null and pendingSync defaults to false.
 */
data class HistoryEntry(
    val timestampMs: Long,
    val amount: Int,
    val routeId: Int,
    val vehicleId: Int,
    val status: HistoryStatus,
    val rejectionReason: String? = null,
    val pendingSync: Boolean = false,
)
