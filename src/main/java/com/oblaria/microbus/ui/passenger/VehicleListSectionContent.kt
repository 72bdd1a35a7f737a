/*
 * Works as a composable function object that is invoked with an emptiness flag and draws on the
 * list, UI state and scroll state fixed at construction. The card tap handler only stores the
 * vehicle id in the caller-owned pendingTapId, so the caller must watch that state to act on a
 * tap.
 */
package com.oblaria.microbus.ui.passenger

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Content of the vehicle list: the scanning placeholder when empty, otherwise the list of vehicles.
internal class VehicleListSectionContent(
    private val lazyState: LazyListState,
    private val vehicles: List<DiscoveredVehicle>,
    private val state: PassengerUiState,
    private val pendingTapId: MutableState<Int?>,
) : @Composable (Boolean) -> Unit {

    /**
     * Needed for animateItemPlacement, which is experimental.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    override fun invoke(isEmpty: Boolean) {
        // The flag is not checked against vehicles, so the caller must keep the two consistent.
        if (isEmpty) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                ScanningEmptyState(bluetoothOn = state.bluetoothOn)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = lazyState,
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                // Keys must be unique vehicle ids or layout fails, and stable keys let cards
                // animate when reordered.
                itemsIndexed(vehicles, key = { _, v -> v.vehicleId }) { index, vehicle ->
                    // The first vehicle is highlighted only when there is a choice and its signal is strong.
                    val isBestMatch = index == 0 && vehicles.size > 1 && vehicle.rssi >= -65
                    // Example: with rssi -60 then -80, the first card is marked; a single vehicle,
                    // or a first vehicle at -70, marks none.
                    VehicleCard(
                        vehicle = vehicle,
                        state = state,
                        isBestMatch = isBestMatch,
                        modifier = Modifier
                            .animateItemPlacement()
                            .padding(bottom = 12.dp),
                        onTap = {
                            pendingTapId.setPendingTapId(vehicle.vehicleId)
                        },
                    )
                }
            }
        }
    }
}

/**
 * A later tap overwrites an id that has not yet been consumed.
 */
private fun MutableState<Int?>.setPendingTapId(id: Int?) { value = id }
