/*
 * Reads the update rule from JSON; a null object yields none, with minimum version code zero and
 * no download link.
 */
package com.oblaria.microbus.net

import org.json.JSONObject

data class UpdatePolicy(
    val minVersionCode: Int,
    val downloadUrl: String?,
) {
    companion object {
        val none = UpdatePolicy(0, null)

        fun parse(j: JSONObject?): UpdatePolicy {
            if (j == null) return none
            // A blank or non-http(s) download URL is treated as absent.
            val url = j.optString("downloadUrl", "").ifBlank { null }
            // A missing minVersionCode defaults to 0, the same value that none uses.
            return UpdatePolicy(
                minVersionCode = j.optInt("minVersionCode", 0),
                downloadUrl = url?.takeIf { it.startsWith("http://") || it.startsWith("https://") },
            )
        }
    }
}
