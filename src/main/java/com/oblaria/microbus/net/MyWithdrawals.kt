package com.oblaria.microbus.net

import org.json.JSONArray
import org.json.JSONObject

/**
 * Driver-withdrawal state.
 *
 * @param pending The in-flight request, or null.
 * @param withdrawals All of the driver's requests.
 */
data class MyWithdrawals(
    val pending: WithdrawalRequest?,
    val withdrawals: List<WithdrawalRequest>,
) {
    companion object {
        fun parse(j: JSONObject): MyWithdrawals {
            // A missing or non-object "pending" yields null rather than throwing, so a response
            // without an in-flight request still parses.
            val pendingJ = j.optJSONObject("pending")
            // An absent array is treated as empty, giving an empty list instead of an error.
            val arr = j.optJSONArray("withdrawals") ?: JSONArray()
            val list = (0 until arr.length()).map { WithdrawalRequest.parse(arr.getJSONObject(it)) }
            return MyWithdrawals(
                pending = pendingJ?.let(WithdrawalRequest::parse),
                withdrawals = list,
            )
        }
    }
}
