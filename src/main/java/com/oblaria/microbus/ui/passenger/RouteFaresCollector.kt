/*
 * Keeps only the latest emitted Int map in the view model's routeFares, replacing it whole without
 * touching _state.
 */
package com.oblaria.microbus.ui.passenger

import kotlinx.coroutines.flow.FlowCollector

private class RouteFaresCollector(
    private val viewModel: PassengerViewModel,
) : FlowCollector<Map<Int, Int>> {
    override suspend fun emit(value: Map<Int, Int>) {
        viewModel.routeFares = value
    }
}
