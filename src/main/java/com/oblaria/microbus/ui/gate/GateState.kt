/*
 * Pairs a status with whether permissions have already been requested.
 */
package com.oblaria.microbus.ui.gate

internal data class GateState(
    val status: GateStatus,
    val permissionsAsked: Boolean
)
