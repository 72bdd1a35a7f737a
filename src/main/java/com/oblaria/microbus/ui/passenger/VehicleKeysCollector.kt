/*
 * Keeps only the latest emitted map of Int to byte array in the view model's vehicleKeys,
 * replacing it whole.
 */
package com.oblaria.microbus.ui.passenger

import kotlinx.coroutines.flow.FlowCollector

private class VehicleKeysCollector(
    private val viewModel: PassengerViewModel,
) : FlowCollector<Map<Int, ByteArray>> {
    override suspend fun emit(value: Map<Int, ByteArray>) {
        viewModel.vehicleKeys = value
    }
}
