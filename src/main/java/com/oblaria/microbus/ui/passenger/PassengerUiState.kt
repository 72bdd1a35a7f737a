package com.oblaria.microbus.ui.passenger

/** UI state for the passenger screen. */
data class PassengerUiState(
    val phone: String,
    val balance: Int = 0,
    val balanceLoaded: Boolean = false,
    val isScanning: Boolean = false,
    val isAdvertising: Boolean = false,
    val bluetoothOn: Boolean = true,
    val vehicles: Map<Int, DiscoveredVehicle> = emptyMap(),
    val routeNames: Map<Int, String> = emptyMap(),
    /** A vehicle we are currently trying to pay. */
    val payingVehicleId: Int? = null,
    /** The vehicle we last paid. */
    val lastPaidVehicleId: Int? = null,
    val paymentVehicle: DiscoveredVehicle? = null,
    val paymentStatus: PaymentStatus = PaymentStatus.Idle,
    val lateAckPending: Boolean = false,
    val history: List<HistoryEntry> = emptyList(),
    val errorMessage: String? = null,
    val flashMessage: String? = null,
) {
    /**
     * Payment is in progress exactly while payingVehicleId is set, so clearing that id is what
     * ends the paying state; there is no separate flag to keep in sync.
     */
    val isPaying: Boolean get() = payingVehicleId != null
    /**
     * Strongest signal first, assuming a larger rssi means a closer vehicle. Recomputed on every
     * read, so callers reading it often should keep the result.
     */
    val sortedVehicles: List<DiscoveredVehicle> get() = vehicles.values.sortedByDescending { it.rssi }
}
