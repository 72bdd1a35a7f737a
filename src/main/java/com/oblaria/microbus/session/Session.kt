package com.oblaria.microbus.session

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Simple, app-internal session store (token + role + creds).
 *
 * Persistence splits across TWO stores by sensitivity:
 *  • the NON-secret routing fields (role, phone, busId, last phone) live in plain SharedPreferences.
 *  • the SECRETS (bearer token, wallet/bus op keys) live in an AndroidKeystore-backed
 *    [EncryptedSharedPreferences]. If the keystore/prefs can't be opened, the secret store is
 *    wiped and opened once more.
 *
 * Every public read/write goes through the in-memory [info] property, which Compose observes.
 */
object Session {
    private const val PLAIN_PREFS = "microbus.session"
    private const val SECRET_PREFS = "microbus.session.secret"
    private const val KEY_LAST_PHONE = "last_phone"

    // Non-secret routing fields (plain prefs).
    private const val KEY_PHONE = "phone"
    private const val KEY_ROLE = "role"
    private const val KEY_BUS_ID = "bus_id"

    // Secrets (encrypted prefs).
    private const val KEY_TOKEN = "token"
    private const val KEY_WALLET_KEY_HEX = "wallet_key_hex"
    private const val KEY_WALLET_ID_HEX = "wallet_id_hex"
    private const val KEY_BUS_KEY_HEX = "bus_key_hex"

    private const val tag = "Session"

    private var plain: SharedPreferences? = null

    private var secret: SharedPreferences? = null

    var info: SessionInfo by mutableStateOf(SessionInfo())
        private set

    /** Bind to the app context once. Safe to call repeatedly. */
    fun bind(context: Context) {
        // Guarded on plain alone; since plain is assigned before the secret store opens, a throw
        // from openSecretPrefs still leaves later binds returning without retrying.
        if (plain != null) return
        val app = context.applicationContext
        plain = app.getSharedPreferences(PLAIN_PREFS, Context.MODE_PRIVATE)
        secret = openSecretPrefs(app)
        rehydrate()
    }

    /**
     * Open the keystore-backed encrypted store. If the master key / EncryptedSharedPreferences
     * cannot be initialised, wipe the secret file and retry once; a second failure throws out of
     * [bind] rather than silently storing secrets in plaintext.
     */
    private fun openSecretPrefs(ctx: Context): SharedPreferences {
        fun open(): SharedPreferences {
            val masterKey = MasterKey.Builder(ctx)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            return EncryptedSharedPreferences.create(
                ctx,
                SECRET_PREFS,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }
        return try {
            open()
        } catch (t: Throwable) {
            // Wiping loses every stored secret (token, wallet and bus keys), so the next rehydrate
            // sees a logged-out session even if the plain role and phone remain.
            Log.w(tag, "encrypted prefs unavailable, wiping and falling back: ${t.message}")
            ctx.deleteSharedPreferences(SECRET_PREFS)
            // Runs after the stale file is deleted; if this throws too, bind fails before
            // plain-only state is rehydrated, and plain stays set, so a later bind returns early.
            open() // second failure propagates
        }
    }

    /**
     * Re-derive the in-memory snapshot from disk. A corrupt or unknown stored value is ignored
     * (leaving that field null) rather than crashed on.
     */
    private fun rehydrate() {
        // Both stores must be open; before bind this keeps info at its empty default.
        val p = plain ?: return
        val s = secret ?: return
        val roleName = p.getString(KEY_ROLE, null)
        val token = s.getString(KEY_TOKEN, null)
        val walletKeyHex = s.getString(KEY_WALLET_KEY_HEX, null)
        val walletIdHex = s.getString(KEY_WALLET_ID_HEX, null)
        val busKeyHex = s.getString(KEY_BUS_KEY_HEX, null)
        // An unknown role name, for example from a renamed enum constant, becomes null, which
        // makes isAuthenticated false instead of crashing startup.
        val role = roleName?.let { runCatching { AppRole.valueOf(it) }.getOrNull() }
        info = SessionInfo(
            role = role,
            phone = p.getString(KEY_PHONE, null),
            busId = if (p.contains(KEY_BUS_ID)) p.getInt(KEY_BUS_ID, 0) else null,
            token = token,
            walletKey = walletKeyHex?.let { hexToBytesOrNull(it) },
            walletId = walletIdHex?.let { hexToBytesOrNull(it) },
            busKey = busKeyHex?.let { hexToBytesOrNull(it) },
        )
    }

    // ── last-successful-phone tracking ─────────────────────────────────────────

    /** Last phone that logged in. Distinct from the in-memory `info.phone`: this marker
     *  survives [clear]. */
    private fun getLastPhone(): String? = plain?.getString(KEY_LAST_PHONE, null)

    private fun setLastPhone(v: String?) {
        plain?.edit()?.putString(KEY_LAST_PHONE, v)?.apply()
    }

    /**
     * Returns the PREVIOUS logged-in phone IF it differs from [newPhone]; null otherwise
     * (including when there was no prior login).
     */
    fun previousPhoneIfDifferent(newPhone: String): String? {
        val prev = getLastPhone() ?: return null
        return if (prev == newPhone) null else prev
    }

    /** Called after a successful login: persist token + role + keys, sync busId, remember the
     *  phone as the last logged-in one, and drop any stored bus key. */
    fun applyLogin(token: String, phone: String, role: AppRole, busId: Int?, walletKey: ByteArray, walletId: ByteArray? = null) {
        require(walletKey.isNotEmpty()) { "walletKey must not be empty" }
        // Memory updates first so Compose sees the login at once; both edits use apply, which
        // writes asynchronously, so a crash right after may lose the disk copy.
        info = SessionInfo(role = role, phone = phone, busId = busId, token = token, walletKey = walletKey, walletId = walletId)
        plain?.edit()?.apply {
            putString(KEY_PHONE, phone)
            putString(KEY_ROLE, role.name)
            if (busId != null) putInt(KEY_BUS_ID, busId) else remove(KEY_BUS_ID)
            // Kept separately from KEY_PHONE because clear restores only this key.
            putString(KEY_LAST_PHONE, phone)
            apply()
        }
        secret?.edit()?.apply {
            putString(KEY_TOKEN, token)
            putString(KEY_WALLET_KEY_HEX, walletKey.toHex())
            if (walletId != null) putString(KEY_WALLET_ID_HEX, walletId.toHex()) else remove(KEY_WALLET_ID_HEX)
            // A bus key belongs to the previous session, so it is dropped here; the new one must
            // come through setBusKey.
            remove(KEY_BUS_KEY_HEX)
            apply()
        }
    }

    fun setWallet(walletIdHex: String, walletKeyHex: String) {
        val idB = hexToBytes(walletIdHex)
        val keyB = hexToBytes(walletKeyHex)
        // The id must be exactly 4 bytes, i.e. 8 hex characters such as "0a0b0c0d"; the checks run
        // before any state changes, so bad input changes nothing.
        require(idB.size == 4) { "walletId must be 4 bytes" }
        require(keyB.isNotEmpty()) { "walletKey must not be empty" }
        info = info.copy(walletKey = keyB, walletId = idB)
        secret?.edit()?.apply {
            putString(KEY_WALLET_ID_HEX, idB.toHex())
            putString(KEY_WALLET_KEY_HEX, keyB.toHex())
            apply()
        }
    }

    fun setBusKey(hex: String?) {
        // Null removes the key; malformed hex throws from hexToBytes before info or disk is
        // touched.
        val b = hex?.let { hexToBytes(it) }
        info = info.copy(busKey = b)
        secret?.edit()?.apply {
            if (b != null) putString(KEY_BUS_KEY_HEX, b.toHex()) else remove(KEY_BUS_KEY_HEX)
            apply()
        }
    }

    /** Logout / session-expiry: drop all login-scoped state. Preserves the last-phone marker
     *  so [previousPhoneIfDifferent] still has the previous identity to compare against. */
    fun clear() {
        info = SessionInfo()
        // Read before the plain store is cleared, because clearing erases this marker too.
        val previousLastPhone = getLastPhone()
        plain?.edit()?.clear()?.apply()
        secret?.edit()?.clear()?.apply()
        // Restore the last_phone marker; clear() zeroes the OTHER keys (token/role/phone/busId).
        if (previousLastPhone != null) setLastPhone(previousLastPhone)
    }

    // ── tiny hex helpers ──
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    fun hexToBytes(hex: String): ByteArray {
        // Odd length is rejected outright, so "abc" throws instead of dropping the last nibble.
        require(hex.length % 2 == 0) { "hex string must have even length" }
        return ByteArray(hex.length / 2) { i ->
            val hi = Character.digit(hex[i * 2], 16)
            val lo = Character.digit(hex[i * 2 + 1], 16)
            // Character.digit returns -1 for a non-hex character; both upper- and lower-case
            // digits are accepted, e.g. "Ff" gives -1 as a byte.
            require(hi >= 0 && lo >= 0) { "invalid hex at ${i * 2}" }
            ((hi shl 4) or lo).toByte()
        }
    }

    /** Corruption-tolerant decode used by [rehydrate]: a bad stored hex yields null (drop that
     *  field) rather than throwing. */
    private fun hexToBytesOrNull(hex: String): ByteArray? =
        runCatching { hexToBytes(hex) }
            .onFailure { Log.w(tag, "ignoring corrupt hex in session store: ${it.message}") }
            .getOrNull()
}
