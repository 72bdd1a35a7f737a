package com.oblaria.microbus.ui.passenger

/** UI state for the passenger screen. */
data class PassengerUiState(
    val phone: String,
    val balance: Int = 0,
    val balanceLoaded: Boolean = false,
    val scanning: Boolean = false,
    val advertising: Boolean = false,
    val bluetoothOn: Boolean = true,
    val vehicles: Map<Int, DiscoveredVehicle> = emptyMap(),
    val routeNames: Map<Int, String> = emptyMap(),
    /** A vehicle we are currently trying to pay. */
    val currentTargetVehicleId: Int? = null,
    /** The vehicle we last paid. */
    val lastPaidVehicleId: Int? = null,
    val paymentVehicle: DiscoveredVehicle? = null,
    val paymentStatus: PaymentStatus = PaymentStatus.Idle,
    val lateAckPending: Boolean = false,
    val history: List<HistoryEntry> = emptyList(),
    val error: String? = null,
    val flashMessage: String? = null,
) {
    /**
     * Payment is in progress exactly while currentTargetVehicleId is set, so clearing that id is what
     * ends the paying state; there is no separate flag to keep in sync.
     */
    val isPaying: Boolean get() = currentTargetVehicleId != null
    /**
     * Strongest signal first, assuming a larger rssi means a closer vehicle. Recomputed on every
     * read, so callers reading it often should keep the result.
     */
    val sortedVehicles: List<DiscoveredVehicle> get() = vehicles.values.sortedByDescending { it.rssi }
}
