/*
 * Turns a route JSON object into a route record with its vehicles; each vehicle gets this route's
 * id when it has none of its own.
 */
package com.oblaria.microbus.net

import org.json.JSONArray
import org.json.JSONObject

data class RouteCatalogEntry(
    val id: Int,
    val name: String,
    val fareAmount: Int?,
    val vehicles: List<VehicleKeyEntry> = emptyList(),
) {
    companion object {
        fun parse(j: JSONObject): RouteCatalogEntry {
            val id = j.getInt("id")
            val vArr = j.optJSONArray("vehicles") ?: JSONArray()
            // Vehicle entries that fail to parse are skipped.
            val vehicles = buildList {
                for (i in 0 until vArr.length()) {
                    // runCatching also catches an array element that is not an object, so one bad
                    // element drops only that vehicle and not the route.
                    runCatching { add(VehicleKeyEntry.parse(vArr.getJSONObject(i), id)) }
                }
            }
            return RouteCatalogEntry(
                id = id,
                name = j.getString("name"),
                fareAmount = j.intOrNull("fareAmount"),
                vehicles = vehicles,
            )
        }
    }
}
