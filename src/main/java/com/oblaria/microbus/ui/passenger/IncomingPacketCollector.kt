/*
 * Forwards each incoming BLE packet to the view model's onPacket; collection of the next packet
 * waits until it returns.
 */
package com.oblaria.microbus.ui.passenger

import com.oblaria.microbus.ble.IncomingPacket
import kotlinx.coroutines.flow.FlowCollector

private class IncomingPacketCollector(
    private val viewModel: PassengerViewModel,
) : FlowCollector<IncomingPacket> {
    override suspend fun emit(value: IncomingPacket) {
        viewModel.onPacket(value)
    }
}
