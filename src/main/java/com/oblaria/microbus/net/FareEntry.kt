package com.oblaria.microbus.net

import org.json.JSONObject

/**
 * One entry of a passenger's fare history.
 *
 * Fields are read in snake_case first, falling back to camelCase.
 *
 * @param state Defaults to "confirmed" when the field is absent.
 * @param createdAtMs Timestamp in ms; 0 when neither `created_at` nor
 *   `createdAt` is present.
 */
data class FareEntry(
    val id: Long,
    val routeId: Int,
    val vehicleId: Int,
    val amount: Int,
    val tsSeconds: Int,
    val state: String,
    val createdAtMs: Long,
) {
    companion object {
        /**
         * Only id and amount are required; a missing one throws JSONException. Every other field
         * falls back, so an entry with just those two parses with zero route, vehicle and
         * timestamps and state "confirmed".
         */
        fun parse(j: JSONObject): FareEntry = FareEntry(
            id = j.getLong("id"),
            routeId = j.optInt("route_id", j.optInt("routeId", 0)),
            vehicleId = j.optInt("vehicle_id", j.optInt("vehicleId", 0)),
            amount = j.getInt("amount"),
            tsSeconds = j.optInt("ts_seconds", j.optInt("tsSeconds", 0)),
            state = j.optString("state", "confirmed"),
            createdAtMs = j.longOrNull("created_at") ?: j.longOrNull("createdAt") ?: 0L,
        )
    }
}
