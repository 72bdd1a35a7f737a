package com.oblaria.microbus.ui.passenger

import com.oblaria.microbus.trip.PassengerPaymentEntity

internal fun PassengerPaymentEntity.toUi(): HistoryEntry {
    val historyStatus = when {
        // A sync rejection outranks any stored status.
        syncRejectedReason != null -> HistoryStatus.Rejected
        status == "confirmed" -> HistoryStatus.Confirmed
        // An unfinished Paying record is no confirmed fare: it is shown as Failed.
        status == "committed" -> HistoryStatus.Failed
        else -> HistoryStatus.Failed
    }
    return HistoryEntry(
        timestampMs = timestampMs,
        amount = amount,
        routeId = routeId,
        vehicleId = vehicleId,
        status = historyStatus,
        rejectionReason = syncRejectedReason,
        pendingSync = historyStatus == HistoryStatus.Confirmed && syncedAt == null,
    )
}
