/*
 * Keeps restarting the advertiser with one payment's bytes for as long as that exact
 * PaymentInFlight object is still the view model's in-flight payment.
 */
package com.oblaria.microbus.ui.passenger

import kotlinx.coroutines.delay
import kotlin.random.Random

private suspend fun PassengerViewModel.advertisePayment(
    flying: PassengerViewModel.PaymentInFlight,
    paymentBytes: ByteArray,
) {
    while (true) {
        if (inFlight !== flying) return
        // The range is -100 to 100 inclusive, so each wait lasts 400 to 600 ms.
        val jitter = Random.nextLong(-100L, 101L)
        delay(500 + jitter)
        // Checked again because the payment can end or be replaced during the delay.
        if (inFlight !== flying) return
        runCatching { advertiser.start(paymentBytes) }
    }
}
