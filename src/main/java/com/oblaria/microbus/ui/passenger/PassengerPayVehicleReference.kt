/*
 * Exposes payVehicle as an (Int) -> Unit callback that forwards the vehicle id.
 */
package com.oblaria.microbus.ui.passenger

internal class PassengerPayVehicleReference(
    private val viewModel: PassengerViewModel,
) : (Int) -> Unit {
    override fun invoke(vehicleId: Int) = viewModel.payVehicle(vehicleId)
}
