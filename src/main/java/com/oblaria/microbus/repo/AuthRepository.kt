package com.oblaria.microbus.repo

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.oblaria.microbus.net.AuthResult
import com.oblaria.microbus.net.BackendClient
import com.oblaria.microbus.net.NetResult
import com.oblaria.microbus.session.AppRole
import com.oblaria.microbus.session.Session
import com.oblaria.microbus.session.UpdateGate

/**
 * Login / session glue between [BackendClient] and [Session], plus the
 * token-refresh decisions.
 */
object AuthRepository {

    /** Result of the explicit sign-out path. */
    sealed class SignOutResult {
        /** Sign-out withheld: unsynced rows remain, nothing was cleared. */
        data class Blocked(val unsyncedCount: Int) : SignOutResult()

        /** Local + server session cleared. */
        data object Done : SignOutResult()
    }

    private const val TAG = "AuthRepo"

    // Token expiry in epoch millis, as reported by the backend. When it is
    // absent no refresh is attempted.
    private const val PREFS = "microbus.auth"
    private const val KEY_EXPIRES_AT = "expires_at"

    // Refresh when the token is within 48h of expiring.
    private const val REFRESH_AHEAD_MS = 48L * 60L * 60L * 1000L

    @Volatile
    private var prefs: SharedPreferences? = null

    @Volatile
    private var appContext: Context? = null

    /**
     * Set when the account-change wipe was withheld for unsynced rows.
     * Cleared by [consumeBlockedWipe].
     */
    @Volatile
    var lastBlockedWipe: LocalDataCleaner.WipeResult.BlockedUnsynced? = null

    fun consumeBlockedWipe(): LocalDataCleaner.WipeResult.BlockedUnsynced? {
        // Read then clear is not atomic; a wipe recorded between the two steps would be lost.
        val w = lastBlockedWipe
        lastBlockedWipe = null
        return w
    }

    fun bind(context: Context) {
        // Only the first bind takes effect; later contexts are ignored, and until bind runs expiry
        // reads return null and writes are dropped.
        if (appContext == null) {
            appContext = context.applicationContext
            prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        }
    }

    /** Requests an OTP for [phone] and records the update policy the backend returns. */
    suspend fun requestOtp(phone: String): NetResult<Unit> {
        val result = BackendClient.requestOtp(phone)
        if (result is NetResult.Ok) {
            UpdateGate.observe(result.value)
        }
        return when (result) {
            is NetResult.Ok -> NetResult.Ok(Unit)
            is NetResult.ServerError -> result
            is NetResult.NetworkError -> result
        }
    }

    /** Verifies phone + code and, on success, applies the login result to [Session]. */
    suspend fun verifyOtp(phone: String, otp: String): NetResult<AuthResult> {
        return when (val result = BackendClient.verifyOtp(phone, otp)) {
            is NetResult.Ok -> {
                UpdateGate.observe(result.value.update)
                applyLoginResult(result.value)
                result
            }
            is NetResult.ServerError -> result
            is NetResult.NetworkError -> result
        }
    }

    /**
     * Revalidates the current session.
     *
     *  - [NetResult.Ok]          → expiry saved, update policy observed, routes cached.
     *  - [NetResult.ServerError] → a 401 revokes the session locally.
     *  - [NetResult.NetworkError]→ nothing changes.
     */
    suspend fun me(): NetResult<AuthResult> {
        val result = BackendClient.me()
        when (result) {
            is NetResult.Ok -> {
                result.value.expiresAt?.let { saveExpiry(it) }
                UpdateGate.observe(result.value.update)
                cacheRoutes(result.value)
            }
            is NetResult.ServerError -> {
                if (result.httpStatus == 401) {
                    // Only 401 revokes; other server errors keep the session so a transient
                    // failure does not sign the operator out.
                    revokeLocally("/me returned 401")
                }
            }
            is NetResult.NetworkError -> Unit
        }
        return result
    }

    /**
     * Refreshes the token once it is within [REFRESH_AHEAD_MS] of its recorded
     * expiry. Without a recorded expiry nothing happens.
     */
    suspend fun ensureFreshToken() {
        val expiry = expiresAt() ?: return        // no recorded expiry → nothing to refresh
        // A negative difference (already expired) also falls through to refresh, so an expired
        // token is still exchanged rather than skipped.
        if (expiry - System.currentTimeMillis() > REFRESH_AHEAD_MS) return
        refresh()
    }

    /**
     * Exchanges the current token for a new one, keeping the other session
     * fields. Returns true on success; a refusal or a network error leaves
     * the session as it was.
     */
    suspend fun refresh(): Boolean {
        if (Session.info.token.isNullOrBlank()) return false
        return when (val result = BackendClient.refresh()) {
            is NetResult.Ok -> {
                replaceToken(result.value.token)
                val expiry = result.value.expiresAt
                // Same rule as at login: no expiry in the answer means later refresh checks are
                // skipped.
                if (expiry != null) saveExpiry(expiry) else clearExpiry()
                Log.i(TAG, "token refreshed")
                true
            }
            is NetResult.ServerError -> {
                Log.w(TAG, "refresh refused with ${result.httpStatus}")
                false
            }
            is NetResult.NetworkError -> false
        }
    }

    /**
     * Returns true when there is no token, or when /me answers 401 (after a
     * refresh attempt if an expiry is recorded).
     */
    suspend fun confirmSessionDead(): Boolean {
        if (Session.info.token.isNullOrBlank()) return true
        // A refresh failure is ignored here; /me alone decides, so only a 401 reports the session
        // dead and a network error never does.
        if (expiresAt() != null) refresh()
        val result = me()
        return result is NetResult.ServerError && result.httpStatus == 401
    }

    /**
     * Clears the session and the stored expiry while keeping local rows.
     * No-op when not authenticated.
     */
    fun revokeLocally(reason: String) {
        // Guarding here keeps repeated 401s from logging and clearing more than once.
        if (!Session.info.isAuthenticated) return
        Log.w(TAG, "session revoked ($reason) — local rows kept for the next login")
        Session.clear()
        clearExpiry()
    }

    /**
     * Operator-initiated sign-out. Syncs first; if unsynced rows remain it
     * returns [SignOutResult.Blocked] without clearing anything. Otherwise it
     * logs out at the server, wipes the local data and clears the session.
     */
    suspend fun signOut(): SignOutResult {
        SyncEngine.syncNow()
        // Counted after the sync attempt, so rows that could not be sent, for example while
        // offline, block the sign-out.
        val leftover = SyncEngine.unsyncedCount()
        if (leftover > 0) {
            Log.w(TAG, "sign-out blocked: $leftover unsynced row(s)")
            return SignOutResult.Blocked(leftover)
        }
        // Called whatever it returns; a failed server logout does not stop the local clear.
        BackendClient.logout()
        val ctx = appContext
        if (ctx != null) {
            // A local wipe failure is logged; the session is still cleared.
            runCatching {
                LocalDataCleaner.wipeAll(ctx)
                WithdrawalRepository.get(ctx).forgetAckSeeding()
            }.onFailure { Log.w(TAG, "local wipe after sign-out failed: ${it.message}") }
        } else {
            Log.w(TAG, "no context bound — local rows kept after sign-out")
        }
        // Reached even when the wipe threw or no context is bound, so the operator is always
        // signed out locally once sync is clean.
        Session.clear()
        clearExpiry()
        return SignOutResult.Done
    }

    /**
     * Applies a successful verify-otp result: wipes rows of a previous
     * account, stores the session, wallet and expiry, caches the routes and
     * requests a sync. Throws when the wallet key is missing.
     */
    private suspend fun applyLoginResult(r: AuthResult) {
        val hex = r.walletKeyHex
        // Thrown before any wipe or session write, so a response without a wallet key leaves local
        // state untouched.
        checkNotNull(hex) {
            "verify-otp response missing walletKeyHex"
        }
        // Account guard: a different phone than last time means the local
        // rows belong to the previous account.
        Session.previousPhoneIfDifferent(r.phone)?.let { previousPhone ->
            appContext?.let { ctx ->
                runCatching {
                    // Runs before applyLogin so the previous phone is still known; once the new
                    // login is stored the comparison would find no change.
                    when (val wipe = LocalDataCleaner.wipeIfDifferentAccount(ctx, previousPhone, r.phone)) {
                        is LocalDataCleaner.WipeResult.Wiped ->
                            WithdrawalRepository.get(ctx).forgetAckSeeding()
                        is LocalDataCleaner.WipeResult.BlockedUnsynced -> {
                            Log.w(TAG, "kept ${wipe.count} unsynced row(s) from a previous account")
                            // Kept for the UI to pick up through consumeBlockedWipe; a later
                            // blocked wipe overwrites an unconsumed one.
                            lastBlockedWipe = wipe
                        }
                        LocalDataCleaner.WipeResult.NotNeeded -> Unit
                    }
                }.onFailure { Log.w(TAG, "wipe on account change failed: ${it.message}") }
            } ?: Log.w(TAG, "account changed but no context bound — stale rows kept")
        }
        Session.applyLogin(
            token = r.token,
            phone = r.phone,
            role = AppRole.valueOf(r.role.replaceFirstChar { it.uppercase() }),
            busId = r.busId,
            walletKey = Session.hexToBytes(hex),
        )
        // The wallet id is optional here; the login still succeeds without it.
        val walletId = r.walletIdHex
        if (walletId != null) {
            Session.setWallet(walletId, hex)
        } else {
            Log.w(TAG, "verify-otp response missing walletIdHex — payments will be refused until the next login")
        }
        val expiry = r.expiresAt
        // An absent expiry clears the stored one, so ensureFreshToken stops refreshing for this
        // login instead of acting on the previous account's expiry.
        if (expiry != null) saveExpiry(expiry) else clearExpiry()
        cacheRoutes(r)
        SyncEngine.requestSync()
    }

    /**
     * Re-stores a refreshed token against the unchanged session fields.
     * No-op when phone, role or wallet key is missing.
     */
    private fun replaceToken(token: String) {
        val current = Session.info
        val phone = current.phone
        val role = current.role
        val walletKey = current.walletKey
        // Without these fields applyLogin cannot be called, and the new token is dropped rather
        // than stored against a partial session.
        if (phone == null || role == null || walletKey == null) return
        // The bus key is read before applyLogin and restored after it as hex, so re-logging the
        // same session does not lose it.
        val busKey = current.busKey?.joinToString("") { "%02x".format(it) }
        Session.applyLogin(
            token = token,
            phone = phone,
            role = role,
            busId = current.busId,
            walletKey = walletKey,
            walletId = current.walletId,
        )
        Session.setBusKey(busKey)
    }

    /** Replaces the on-device route cache with the routes carried by [r]. */
    private suspend fun cacheRoutes(r: AuthResult) {
        // Without a bound context the routes are not cached and the call returns silently.
        val ctx = appContext ?: return
        RouteRepository.get(ctx).replaceAll(r.routes)
    }

    private fun expiresAt(): Long? {
        val sp = prefs ?: return null
        if (!sp.contains(KEY_EXPIRES_AT)) return null
        // A stored value of zero or less reads as absent, so a bad expiry never triggers a refresh
        // loop.
        return sp.getLong(KEY_EXPIRES_AT, 0L).takeIf { it > 0L }
    }

    private fun saveExpiry(at: Long) {
        prefs?.edit()?.putLong(KEY_EXPIRES_AT, at)?.apply()
    }

    private fun clearExpiry() {
        prefs?.edit()?.remove(KEY_EXPIRES_AT)?.apply()
    }
}
