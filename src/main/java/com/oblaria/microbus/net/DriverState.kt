package com.oblaria.microbus.net

import org.json.JSONObject

/**
 * Driver earnings dashboard returned by the backend.
 * `busId` is required; the claimable totals default to 0 and the rest are nullable.
 */
data class DriverState(
    val busId: Int,
    val routeId: Int?,
    val fareAmount: Int?,
    val totalClaimable: Int,
    val claimableCount: Int,
    val pendingWithdrawal: WithdrawalRequest?
) {
    companion object {
        /**
         * getInt throws JSONException when busId is missing or not numeric, failing the whole
         * parse. optInt turns an absent or non-numeric total into 0, and a non-object
         * pendingWithdrawal becomes null.
         */
        fun parse(j: JSONObject): DriverState = DriverState(
            busId = j.getInt("busId"),
            routeId = j.intOrNull("routeId"),
            fareAmount = j.intOrNull("fareAmount"),
            totalClaimable = j.optInt("totalClaimable", 0),
            claimableCount = j.optInt("claimableCount", 0),
            pendingWithdrawal = j.optJSONObject("pendingWithdrawal")?.let { WithdrawalRequest.parse(it) }
        )
    }
}
