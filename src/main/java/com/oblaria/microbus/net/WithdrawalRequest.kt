/*
 * Maps a withdrawal request JSON object onto a record.
 */
package com.oblaria.microbus.net

import org.json.JSONObject

data class WithdrawalRequest(
    val id: Long,
    val busId: Int,
    val totalAmount: Int,
    val fareCount: Int,
    val status: String,
    val requestedAt: Long,
    val decidedAt: Long?,
    val decidedBy: String?,
    val decisionNote: String?,
) {
    companion object {
        /**
         * The first six fields use throwing getters, so one missing field fails the whole parse;
         * the three decision fields go through the OrNull helpers and may stay null.
         */
        fun parse(j: JSONObject) = WithdrawalRequest(
            id = j.getLong("id"),
            busId = j.getInt("busId"),
            totalAmount = j.getInt("totalAmount"),
            fareCount = j.getInt("fareCount"),
            status = j.getString("status"),
            requestedAt = j.getLong("requestedAt"),
            decidedAt = j.longOrNull("decidedAt"),
            decidedBy = j.stringOrNull("decidedBy"),
            decisionNote = j.stringOrNull("decisionNote"),
        )
    }
}
