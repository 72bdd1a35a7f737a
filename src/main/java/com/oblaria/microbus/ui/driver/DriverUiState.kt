package com.oblaria.microbus.ui.driver

import com.oblaria.microbus.ble.PendingAck

/** UI state for the driver screen. */
data class DriverUiState(
    val busId: Int,
    val routeId: Int? = null,
    /** Route, fare and bus key have all arrived; a trip may start. */
    val configured: Boolean = false,
    val fare: Int = 0,
    val activeTrip: ActiveTrip? = null,
    val transactions: List<TransactionEntry> = emptyList(),
    val paymentCount: Int = 0,
    val isAdvertising: Boolean = false,
    val isScanning: Boolean = false,
    val bluetoothOn: Boolean = true,
    val pendingAcks: List<PendingAck> = emptyList(),
    val errorMessage: String? = null,
    /** "approved" or "rejected" while a withdrawal decision is unacknowledged. */
    val withdrawalDecision: String? = null,
)

/** The open trip. */
data class ActiveTrip(
    val id: Long,
    val dayNumber: Int,
    val startedAtMs: Long,
)

/** One fare taken during the active trip. */
data class TransactionEntry(
    val id: Long,
    val timestampMs: Long,
    val fare: Int,
    val synced: Boolean,
    val phoneLast4: String?,
    /** The digits were decoded from the wallet id, not confirmed by the server. */
    val sealed: Boolean,
)
