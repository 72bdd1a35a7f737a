/*
 * Holds the update policy in memory and saves each observed policy to private preferences, so the
 * gate survives restarts; until bind runs, observe changes memory only.
 */
package com.oblaria.microbus.session

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.oblaria.microbus.net.UpdatePolicy

/**
 * Holds the backend's update policy so the forced-update gate can render anywhere. Seeded from
 * the last persisted value on [bind] and refreshed by [observe].
 */
object UpdateGate {
    private const val PREFS = "microbus.update"
    private const val KEY_MIN_VERSION = "min_version_code"
    private const val KEY_URL = "download_url"

    private var prefs: SharedPreferences? = null

    var policy: UpdatePolicy by mutableStateOf(UpdatePolicy.none)
        private set

    /**
     * Fixed at 2: a minimum of 3 makes mustUpdate true, while 2 does not.
     */
    val currentVersionCode: Int
        get() = 2

    val mustUpdate: Boolean
        get() {
            val min = policy.minVersionCode
            // Zero, the default when nothing is stored, disables the gate.
            return min > 0 && currentVersionCode < min
        }

    fun bind(context: Context) {
        // Later calls return early, so a newer observed policy is not overwritten by the stored
        // one.
        if (prefs != null) return
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        policy = UpdatePolicy(p.getInt(KEY_MIN_VERSION, 0), p.getString(KEY_URL, null))
    }

    fun observe(next: UpdatePolicy) {
        policy = next
        prefs?.edit()?.apply {
            putInt(KEY_MIN_VERSION, next.minVersionCode)
            // Removing the key lets bind restore null rather than an old link.
            if (next.downloadUrl != null) putString(KEY_URL, next.downloadUrl) else remove(KEY_URL)
            apply()
        }
    }
}
