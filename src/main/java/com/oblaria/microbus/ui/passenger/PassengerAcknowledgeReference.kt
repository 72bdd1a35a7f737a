/*
 * Wraps acknowledgePaymentResult on the view model as a no-argument callback.
 */
package com.oblaria.microbus.ui.passenger

internal class PassengerAcknowledgeReference(
    private val viewModel: PassengerViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.acknowledgePaymentResult()
}
