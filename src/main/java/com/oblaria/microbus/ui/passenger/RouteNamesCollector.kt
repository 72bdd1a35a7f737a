/*
 * Turns each emitted route list into an id-to-name map and stores it in the view model's state.
 */
package com.oblaria.microbus.ui.passenger

import com.oblaria.microbus.trip.RouteEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class RouteNamesCollector(
    private val viewModel: PassengerViewModel,
) : FlowCollector<List<RouteEntity>> {
    override suspend fun emit(value: List<RouteEntity>) {
        // associate keeps the last name when two routes share an id.
        viewModel._state.update { it.copy(routeNames = value.associate { route -> route.id to route.name }) }
    }
}
