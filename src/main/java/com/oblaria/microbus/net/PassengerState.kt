/*
 * Builds a PassengerState from one JSON object. The phone and balance fields are required, so
 * getString or getJSONObject throws when either is missing. The topups and fares arrays are mapped
 * element by element through TopupEntry.parse and FareEntry.parse, and serverTime comes from
 * serverTimeOf.
 */
package com.oblaria.microbus.net

import org.json.JSONArray
import org.json.JSONObject

// Passenger state for one phone. Missing `topups` / `fares` arrays parse as empty lists and a
// missing server time as null.
data class PassengerState(
    val phone: String,
    val balance: PassengerBalance,
    val topups: List<TopupEntry>,
    val fares: List<FareEntry> = emptyList(),
    val serverTime: Long? = null
) {
    companion object {
        fun parse(j: JSONObject): PassengerState {
            val topupsArr = j.optJSONArray("topups") ?: JSONArray()
            // Entries keep array order. An element that is not a JSON object makes getJSONObject
            // throw, so the whole parse fails instead of skipping that element.
            val topups = (0 until topupsArr.length()).map { TopupEntry.parse(topupsArr.getJSONObject(it)) }
            val faresArr = j.optJSONArray("fares") ?: JSONArray()
            val fares = (0 until faresArr.length()).map { FareEntry.parse(faresArr.getJSONObject(it)) }
            return PassengerState(
                phone = j.getString("phone"),
                balance = PassengerBalance.parse(j.getJSONObject("balance")),
                topups = topups,
                fares = fares,
                serverTime = serverTimeOf(j)
            )
        }
    }
}
