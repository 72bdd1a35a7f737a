/*
 * Maps a backend JSON object onto a driver's route, vehicle, fare and bus-key settings, each of
 * which may be null.
 */
package com.oblaria.microbus.net

import org.json.JSONObject

/**
 * Driver self-config returned by the backend.
 */
data class DriverConfigResult(
    val routeId: Int?,
    val vehicleId: Int?,
    val fareAmount: Int?,
    val busKeyHex: String?
) {
    companion object {
        /**
         * Each key is read through intOrNull or stringOrNull, which match the nullable fields.
         */
        fun parse(j: JSONObject): DriverConfigResult = DriverConfigResult(
            routeId = j.intOrNull("routeId"),
            vehicleId = j.intOrNull("vehicleId"),
            fareAmount = j.intOrNull("fareAmount"),
            busKeyHex = j.stringOrNull("busKeyHex")
        )
    }
}
