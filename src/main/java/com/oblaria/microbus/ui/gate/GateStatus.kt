/*
 * Enumerates Ok and five outcomes other than Ok.
 */
package com.oblaria.microbus.ui.gate

internal enum class GateStatus {
    Ok,
    NeedsPermissions,
    PermissionsBlocked,
    /**
     * A value of its own, not a combination of BluetoothOff and LocationOff.
     */
    BluetoothAndLocationOff,
    BluetoothOff,
    LocationOff
}
