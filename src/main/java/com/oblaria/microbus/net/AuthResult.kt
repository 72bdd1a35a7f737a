package com.oblaria.microbus.net

import org.json.JSONArray
import org.json.JSONObject

data class AuthResult(
    val token: String,
    val expiresAt: Long?,
    val phone: String,
    val role: String,
    val busId: Int?,
    /** Wallet key as a hex string; absent when the server sends none. */
    val walletKeyHex: String?,
    /** Wallet id as a hex string; absent when the server sends none. */
    val walletIdHex: String?,
    val routes: List<RouteCatalogEntry>,
    val update: UpdatePolicy = UpdatePolicy.none,
) {
    companion object {
        /**
         * A missing routes array gives an empty list; token, phone and role are required and throw
         * when absent.
         */
        fun parse(j: JSONObject): AuthResult {
            val rArr = j.optJSONArray("routes") ?: JSONArray()
            // Each element must be an object; a non-object entry makes getJSONObject throw.
            val routes = (0 until rArr.length()).map { RouteCatalogEntry.parse(rArr.getJSONObject(it)) }
            return AuthResult(
                token = j.getString("token"),
                expiresAt = j.longOrNull("expiresAt"),
                phone = j.getString("phone"),
                role = j.getString("role"),
                busId = j.intOrNull("busId"),
                walletKeyHex = j.stringOrNull("walletKeyHex"),
                walletIdHex = j.stringOrNull("walletIdHex"),
                routes = routes,
                update = UpdatePolicy.parse(j.optJSONObject("update")),
            )
        }
    }
}
