package com.oblaria.microbus.ui.passenger

import com.oblaria.microbus.trip.PassengerPaymentEntity

internal fun PassengerPaymentEntity.toUi(): HistoryEntry {
    val historyStatus = when {
        // A sync rejection outranks any stored status.
        syncRejectedReason != null -> HistoryStatus.Rejected
        status == "Confirmed" -> HistoryStatus.Confirmed
        // An unfinished Paying record is shown as Confirmed.
        status == "Paying" -> HistoryStatus.Confirmed
        else -> HistoryStatus.Failed
    }
    return HistoryEntry(
        timestampMs = timestampMs,
        amount = amount,
        routeId = routeId,
        vehicleId = vehicleId,
        status = historyStatus,
        rejectedReason = syncRejectedReason,
        pending = historyStatus == HistoryStatus.Confirmed && syncedAt == null,
    )
}
