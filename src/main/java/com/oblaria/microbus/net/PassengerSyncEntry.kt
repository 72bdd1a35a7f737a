/*
 * Maps one element of a sync response's results array into typed fields, and only status is
 * required. isAccepted then checks that status against a fixed set of accepted values.
 */
package com.oblaria.microbus.net

import org.json.JSONException
import org.json.JSONObject

// Per-item outcome of a passenger sync.
data class PassengerSyncEntry(
    val status: String,
    val state: String?,
    val vehicleId: Int?,
    val tsSeconds: Int?,
    val amount: Int?,
    val reason: String?
) {
    // Any status in ACCEPTED_STATUSES counts as a non-error outcome.
    val isAccepted: Boolean get() = status in ACCEPTED_STATUSES

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Inserted" or any status not listed here makes
         * isAccepted false.
         */
        val ACCEPTED_STATUSES = setOf("inserted", "confirmed", "noop")

        @Throws(JSONException::class)
        fun parse(j: JSONObject) = PassengerSyncEntry(
            status = j.getString("status"),
            state = j.stringOrNull("state"),
            vehicleId = j.intOrNull("vehicleId"),
            tsSeconds = j.intOrNull("tsSeconds"),
            amount = j.intOrNull("amount"),
            reason = j.stringOrNull("reason")
        )
    }
}
