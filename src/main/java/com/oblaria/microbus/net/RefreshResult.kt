package com.oblaria.microbus.net

import org.json.JSONObject

// Renewed token; `expiresAt` is null when the response carries no expiry.
data class RefreshResult(
    val token: String,
    val expiresAt: Long?
) {
    companion object {
        /**
         * Token is required and throws when missing, while an absent expiry yields null.
         */
        fun parse(j: JSONObject) = RefreshResult(j.getString("token"), j.longOrNull("expiresAt"))
    }
}
