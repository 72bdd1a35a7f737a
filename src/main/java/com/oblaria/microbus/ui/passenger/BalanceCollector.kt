/*
 * Copies each emitted balance amount into the view model's state and sets balanceLoaded, keeping
 * all other state fields.
 */
package com.oblaria.microbus.ui.passenger

import com.oblaria.microbus.repo.PassengerRepository
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class BalanceCollector(
    private val viewModel: PassengerViewModel,
) : FlowCollector<PassengerRepository.Balance> {
    override suspend fun emit(value: PassengerRepository.Balance) {
        // update reapplies the copy if the state changed concurrently, so no other field is
        // overwritten.
        viewModel._state.update { it.copy(balance = value.amount, balanceLoaded = true) }
    }
}
