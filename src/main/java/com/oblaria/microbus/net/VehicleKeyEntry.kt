/*
 * Parses one vehicle's key entry; the caller passes the enclosing route's id, which is used when
 * routeId reads as null.
 */
package com.oblaria.microbus.net

import org.json.JSONObject

data class VehicleKeyEntry(
    val routeId: Int,
    val vehicleId: Int,
    val busKeyHex: String,
) {
    companion object {
        fun parse(j: JSONObject, fallbackRouteId: Int) = VehicleKeyEntry(
            routeId = j.intOrNull("routeId") ?: fallbackRouteId,
            vehicleId = j.getInt("vehicleId"),
            busKeyHex = j.getString("busKeyHex"),
        )
    }
}
