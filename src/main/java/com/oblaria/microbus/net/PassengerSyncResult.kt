/*
 * Parses a whole sync response. Every results element goes through PassengerSyncEntry.parse in
 * order, the balance object is required, and serverTime comes from serverTimeOf.
 */
package com.oblaria.microbus.net

import org.json.JSONArray
import org.json.JSONObject

// Result of a passenger sync: each item's outcome plus the resulting balance.
data class PassengerSyncResult(
    val balance: PassengerBalance,
    val results: List<PassengerSyncEntry>,
    val serverTime: Long? = null
) {
    companion object {
        fun parse(j: JSONObject): PassengerSyncResult {
            // A missing results array gives an empty list, but a missing balance throws from
            // getJSONObject.
            val resultsArr = j.optJSONArray("results") ?: JSONArray()
            val results = (0 until resultsArr.length()).map { PassengerSyncEntry.parse(resultsArr.getJSONObject(it)) }
            return PassengerSyncResult(
                balance = PassengerBalance.parse(j.getJSONObject("balance")),
                results = results,
                serverTime = serverTimeOf(j)
            )
        }
    }
}
