@file:JvmName("BackendClientKt")

package com.oblaria.microbus.net

import org.json.JSONObject

/**
 * Extract the `serverTime` stamp from a response. Returns the value if the
 * server stamped a positive one, else null.
 */
fun serverTimeOf(j: JSONObject): Long? =
    if (j.has("serverTime") && !j.isNull("serverTime")) j.optLong("serverTime", 0L)
        .takeIf { it > 0 } else null

/**
 * Present and null or absent keys both give null. For a non-numeric value, optInt gives 0 rather
 * than null.
 */
internal fun JSONObject.intOrNull(key: String): Int? =
    if (has(key) && !isNull(key)) optInt(key) else null
internal fun JSONObject.longOrNull(key: String): Long? =
    if (has(key) && !isNull(key)) optLong(key) else null
/**
 * A blank string is treated as absent, so "" and "  " both give null.
 */
internal fun JSONObject.stringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null
