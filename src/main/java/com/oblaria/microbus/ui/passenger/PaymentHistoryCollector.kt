/*
 * Converts each emitted list of stored payments into UI items and puts them in the view model's
 * state as the history.
 */
package com.oblaria.microbus.ui.passenger

import com.oblaria.microbus.trip.PassengerPaymentEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class PaymentHistoryCollector(
    private val viewModel: PassengerViewModel,
) : FlowCollector<List<PassengerPaymentEntity>> {
    override suspend fun emit(value: List<PassengerPaymentEntity>) {
        // The whole history is replaced on every emission; an empty list clears it.
        viewModel._state.update { it.copy(history = value.map(PassengerPaymentEntity::toUi)) }
    }
}
