/*
 * Waits eight seconds, then hands the given payment to onPaymentFailed.
 */
package com.oblaria.microbus.ui.passenger

import kotlinx.coroutines.delay

private suspend fun PassengerViewModel.failPaymentAfterDelay(flying: PassengerViewModel.PaymentInFlight) {
    delay(8000L)
    onPaymentFailed(flying)
}
