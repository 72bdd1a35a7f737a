/*
 * Parses one top-up record from JSON.
 */
package com.oblaria.microbus.net

import org.json.JSONObject

data class TopupEntry(
    val id: Long,
    val amount: Int,
    val createdAtMs: Long,
) {
    companion object {
        /**
         * The timestamp is read from created_at first; if that reads as null, getLong on createdAt
         * throws when that key is missing too.
         */
        fun parse(j: JSONObject) = TopupEntry(
            id = j.getLong("id"),
            amount = j.getInt("amount"),
            createdAtMs = j.longOrNull("created_at") ?: j.getLong("createdAt"),
        )
    }
}
