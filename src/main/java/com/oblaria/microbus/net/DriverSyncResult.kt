/*
 * Decodes a driver sync response into per-tap entries plus an optional server time.
 */
package com.oblaria.microbus.net

import org.json.JSONObject

data class DriverSyncResult(
    val results: List<DriverSyncEntry>,
    val serverTime: Long? = null
) {
    companion object {
        /**
         * A missing results array yields an empty list. Any entry that fails to parse makes the
         * whole parse throw.
         */
        fun parse(j: JSONObject): DriverSyncResult = DriverSyncResult(
            results = j.optJSONArray("results")?.let { arr ->
                (0 until arr.length()).map { DriverSyncEntry.parse(arr.getJSONObject(it)) }
            } ?: emptyList(),
            serverTime = serverTimeOf(j)
        )
    }
}
