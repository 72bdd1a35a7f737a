/*
 * Decodes one per-tap outcome from a driver sync response and classifies it as accepted or not by
 * its status string. Status is the only field the parse requires.
 */
package com.oblaria.microbus.net

import org.json.JSONObject

/**
 * One row of the per-tap result array in a [DriverSyncResult].
 */
data class DriverSyncEntry(
    val status: String,
    val state: String?,
    val walletIdHex: String?,
    val phoneLast4: String?,
    val vehicleId: Int?,
    val tsSeconds: Int?,
    val amount: Int?,
    val reason: String?
) {
    /**
     * True for matched, provisional or noop. Any other status, including unknown ones, counts as
     * not accepted.
     */
    val isAccepted: Boolean get() = status in ACCEPTED_STATUSES

    companion object {
        /** Statuses that count as an accepted tap. */
        val ACCEPTED_STATUSES = setOf("matched", "provisional", "noop")

        /**
         * getString throws a JSONException when status is missing. The other fields use the
         * nullable helpers.
         */
        fun parse(j: JSONObject): DriverSyncEntry = DriverSyncEntry(
            status = j.getString("status"),
            state = j.stringOrNull("state"),
            walletIdHex = j.stringOrNull("walletIdHex"),
            phoneLast4 = j.stringOrNull("phoneLast4"),
            vehicleId = j.intOrNull("vehicleId"),
            tsSeconds = j.intOrNull("tsSeconds"),
            amount = j.intOrNull("amount"),
            reason = j.stringOrNull("reason")
        )
    }
}
