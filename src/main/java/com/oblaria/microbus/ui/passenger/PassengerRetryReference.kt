/*
 * Exposes the view model's retry as a no-argument callback object.
 */
package com.oblaria.microbus.ui.passenger

internal class PassengerRetryReference(private val viewModel: PassengerViewModel) : () -> Unit {
    override fun invoke() = viewModel.retry()
}
