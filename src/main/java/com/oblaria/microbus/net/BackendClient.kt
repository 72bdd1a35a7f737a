package com.oblaria.microbus.net

import android.util.Log
import com.oblaria.microbus.core.Constants
import com.oblaria.microbus.session.ServerClock
import com.oblaria.microbus.session.Session
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * BackendClient — HTTP client singleton for the platform backend.
 *
 * All calls are `suspend`, run on `Dispatchers.IO`, and return a [NetResult]
 * (network errors are captured, never thrown).
 *
 * No third-party HTTP deps: plain `HttpURLConnection`. Timeouts are
 * 4s connect / 6s read.
 */
object BackendClient : BackendApi {

    private const val tag = "BackendClient"
    private const val CONNECT_TIMEOUT_MS = 4_000
    private const val READ_TIMEOUT_MS = 6_000

    // ---- Auth ----

    /**
     * Request a one-time-passcode for a phone. Returns the update policy
     * carried in the response's `update` object.
     */
    suspend fun requestOtp(phone: String): NetResult<UpdatePolicy> {
        // The phone request is sent unauthenticated, since there is no session before OTP
        // verification.
        val body = JSONObject().apply { put("phone", phone) }
        return call("POST", "/v1/auth/request-otp", body, requireAuth = false) { json ->
            UpdatePolicy.parse(json.optJSONObject("update"))
        }
    }

    /** Verify a one-time-passcode and receive a session. */
    suspend fun verifyOtp(phone: String, otp: String): NetResult<AuthResult> {
        val body = JSONObject().apply {
            put("phone", phone)
            put("otp", otp)
        }
        return call("POST", "/v1/auth/verify-otp", body, requireAuth = false) { AuthResult.parse(it) }
    }

    /** Exchange the current Bearer token for a fresh one. */
    suspend fun refresh(): NetResult<RefreshResult> {
        // An empty JSON object is still sent as the body, so the call goes out with doOutput and a
        // JSON content type.
        return call("POST", "/v1/auth/refresh", JSONObject()) { RefreshResult.parse(it) }
    }

    /** Current minimal user state for the authenticated caller. */
    suspend fun me(): NetResult<AuthResult> =
        call("GET", "/v1/auth/me") { AuthResult.parse(it) }

    /** Sign out. */
    suspend fun logout(): NetResult<Unit> {
        return call("POST", "/v1/auth/logout", JSONObject()) { Unit }
    }

    // ---- Passenger ----

    override suspend fun getPassenger(phone: String): NetResult<PassengerState> =
        call("GET", "/v1/passenger/$phone") { PassengerState.parse(it) }

    override suspend fun syncPassenger(
        phone: String,
        packetsB64: List<String>,
    ): NetResult<PassengerSyncResult> {
        val body = JSONObject().apply {
            put("phone", phone)
            // The packet strings go into the array as given, and order and duplicates are
            // preserved.
            put("packets", JSONArray(packetsB64))
        }
        return call("POST", "/v1/passenger/sync", body) { PassengerSyncResult.parse(it) }
    }

    // ---- Driver ----

    override suspend fun getDriver(busId: Int): NetResult<DriverState> =
        call("GET", "/v1/driver/$busId") { DriverState.parse(it) }

    /** Driver configuration for the authenticated caller. */
    override suspend fun getDriverConfig(): NetResult<DriverConfigResult> =
        call("GET", "/v1/driver/me/config") { DriverConfigResult.parse(it) }

    override suspend fun syncDriver(packetsB64: List<String>): NetResult<DriverSyncResult> {
        val body = JSONObject().apply {
            put("packets", JSONArray(packetsB64))
        }
        return call("POST", "/v1/driver/sync", body) { DriverSyncResult.parse(it) }
    }

    // ---- Withdrawals ----

    override suspend fun requestWithdrawal(clientRequestId: String): NetResult<WithdrawalRequest> {
        val body = JSONObject().apply { put("clientRequestId", clientRequestId) }
        return call("POST", "/v1/withdraw/request", body) {
            WithdrawalRequest.parse(it.getJSONObject("withdrawal"))
        }
    }

    /**
     * withdrawalId is written as a JSON number, not a string.
     */
    override suspend fun cancelWithdrawal(withdrawalId: Long): NetResult<Unit> {
        val body = JSONObject().apply { put("withdrawalId", withdrawalId) }
        return call("POST", "/v1/withdraw/cancel", body) { Unit }
    }

    override suspend fun listMyWithdrawals(): NetResult<MyWithdrawals> =
        call("GET", "/v1/driver/me/withdrawals") { MyWithdrawals.parse(it) }

    // ---- Internals ----

    /**
     * Perform a JSON request asynchronously and parse the response. On read /
     * connect errors returns [NetResult.NetworkError]; on non-2xx returns
     * [NetResult.ServerError] carrying the raw body.
     */
    private suspend fun <T> call(
        method: String,
        path: String,
        body: JSONObject? = null,
        requireAuth: Boolean = true,
        parse: (JSONObject) -> T,
    ): NetResult<T> = withContext(Dispatchers.IO) {
        // The base URL has any trailing slash removed, so paths must start with "/" to form a
        // single separator.
        val url = URL(Constants.BACKEND_URL.trimEnd('/') + path)
        var conn: HttpURLConnection? = null
        // Every failure path returns a NetResult instead of throwing, so callers only ever branch
        // on the result type.
        return@withContext try {
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                // Redirects are not followed, so a 3xx response falls outside 200..299 and comes
                // back as ServerError with its body.
                instanceFollowRedirects = false
                doInput = true
                if (requireAuth) {
                    // A missing or blank token sends the request without an Authorization header,
                    // and the server decides how to answer it.
                    val t = Session.info.token
                    if (!t.isNullOrBlank()) {
                        setRequestProperty("Authorization", "Bearer $t")
                    }
                }
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    val payload = body.toString().toByteArray(Charsets.UTF_8)
                    // Writing the body sends the request before responseCode is read, so the
                    // payload must be complete at this point.
                    outputStream.use { it.write(payload) }
                }
            }
            val code = conn.responseCode
            // errorStream can be null for non-2xx responses, and raw then falls back to an empty
            // string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""

            if (code !in 200..299) {
                // Only the first 200 characters are logged, and the full body still goes into
                // ServerError.
                Log.w(tag, "HTTP $code from $path: ${raw.take(200)}")
                return@withContext NetResult.ServerError(code, raw)
            }

            // An empty 2xx body parses as an empty object, so parsers must cope with absent keys,
            // as logout and cancel do.
            val json = if (raw.isBlank()) JSONObject() else JSONObject(raw)
            // Feed the server clock from any successful response that carries a stamp.
            serverTimeOf(json)?.let { ServerClock.observe(it) }
            // parse runs inside the try, so a parser exception such as a missing "withdrawal"
            // object becomes NetworkError, not a thrown error.
            NetResult.Ok(parse(json))
        } catch (e: IOException) {
            Log.w(tag, "network error for $path: ${e.message}")
            NetResult.NetworkError(e)
        } catch (e: Throwable) {
            Log.w(tag, "unexpected error for $path: ${e.message}")
            NetResult.NetworkError(e)
        } finally {
            // The connection is disconnected on every path, including the early ServerError
            // return.
            conn?.disconnect()
        }
    }
}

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
