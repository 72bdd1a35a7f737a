/*
 * Hands every BLE scanner event to the view model's onScannerEvent; collection of the next event
 * waits until it returns.
 */
package com.oblaria.microbus.ui.passenger

import com.oblaria.microbus.ble.BleScannerEvent
import kotlinx.coroutines.flow.FlowCollector

private class ScannerEventCollector(
    private val viewModel: PassengerViewModel,
) : FlowCollector<BleScannerEvent> {
    override suspend fun emit(value: BleScannerEvent) {
        viewModel.onScannerEvent(value)
    }
}
