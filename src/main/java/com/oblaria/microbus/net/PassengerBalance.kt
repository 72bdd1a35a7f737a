package com.oblaria.microbus.net

import org.json.JSONObject

/**
 * Passenger balance breakdown.
 *
 * All fields except `available` default to 0 when absent.
 */
data class PassengerBalance(
    val topups: Int,
    val debited: Int,
    val provisional: Int,
    val confirmed: Int,
    val available: Int,
) {
    /**
     * Only available is required; the breakdown fields default to 0, so their sum need not match
     * available when some are absent.
     */
    companion object {
        /** Parses the balance JSON body. Throws [org.json.JSONException]
         *  when `available` is missing or malformed. */
        fun parse(j: JSONObject): PassengerBalance = PassengerBalance(
            topups = j.optInt("topups", 0),
            debited = j.optInt("debited", 0),
            provisional = j.optInt("provisional", 0),
            confirmed = j.optInt("confirmed", 0),
            available = j.getInt("available"),
        )
    }
}
