/*
 * Keeps a Server-Sent Events connection to the backend open whenever a session token exists, turns
 * its frames into Event values and publishes them on a shared flow. start launches runLoop on a
 * private IO scope; runLoop waits for a token, calls openAndConsume, then sleeps with a jittered,
 * doubling backoff before trying again. openAndConsume sends the request, handles 401 and other
 * non-2xx codes, and hands the body to consume, which assembles lines into frames for dispatch.
 * stop cancels the loop and disconnects the connection that openAndConsume publishes in the shared
 * volatile field.
 */
package com.oblaria.microbus.net

import android.util.Log
import com.oblaria.microbus.core.Constants
import com.oblaria.microbus.repo.AuthRepository
import com.oblaria.microbus.session.Session
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Real-time channel via Server-Sent Events.
 *
 * Parsed events are published on the [events] flow.
 *
 * Lifecycle:
 *   • [start] launches the connection loop, [stop] cancels it.
 *   • Reconnect with exponential backoff on network errors.
 *   • Ignores `:` heartbeat / comment lines.
 *   • Does NOT track `Last-Event-ID`.
 */
object EventStream {
    private const val tag = "EventStream"
    private const val MIN_BACKOFF_MS = 1_000L
    private const val MAX_BACKOFF_MS = 30_000L

    sealed class Event {
        data class WithdrawalChanged(val reason: String?, val id: Long?) : Event()
        data class BalanceChanged(val reason: String?) : Event()
        data object SessionRevoked : Event()
    }

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var loopJob: Job? = null
    @Volatile private var connection: HttpURLConnection? = null

    /**
     * With replay 0, collectors only see events emitted after they subscribe; up to 16 events can
     * wait for slow collectors before emit suspends.
     */
    private val _events = MutableSharedFlow<Event>(replay = 0, extraBufferCapacity = 16)
    val events: SharedFlow<Event> = _events.asSharedFlow()

    fun start() {
        val existing = loopJob
        // Calling start while the loop is running does nothing, so there is at most one loop from
        // start.
        if (existing != null && existing.isActive) return
        loopJob = scope.launch { runLoop() }
    }

    fun stop() {
        loopJob?.cancel()
        loopJob = null
        // Cancelling cannot end a blocked readLine; closing the connection does. Off the caller's
        // thread, since a close can wait on the read.
        connection?.let { scope.launch { it.disconnect() } }
    }

    private suspend fun runLoop() {
        var backoff = MIN_BACKOFF_MS
        while (scope.isActive) {
            val token = Session.info.token
            // Without a token the loop polls every 2 s and leaves the backoff unchanged.
            if (token.isNullOrBlank()) {
                delay(2_000)
                continue
            }
            try {
                val established = openAndConsume(token)
                // The backoff resets only after a 2xx stream has been read to its end; 401s, other
                // errors and exceptions keep it growing.
                if (established) backoff = MIN_BACKOFF_MS
            } catch (t: Throwable) {
                Log.d(tag, "stream error: ${t.message}")
            }
            // Jittered backoff.
            val jitter = (backoff * 0.25 * Math.random()).toLong()
            delay(backoff + jitter)
            backoff = (backoff * 2).coerceAtMost(MAX_BACKOFF_MS)
        }
    }

    private suspend fun openAndConsume(token: String): Boolean = withContext(Dispatchers.IO) {
        val url = URL(Constants.BACKEND_URL.trimEnd('/') + "/v1/events")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "text/event-stream")
            connectTimeout = 5_000
            readTimeout = 0 // 0 = no read timeout
            doInput = true
        }
        // Published so that stop, on another thread, can close a read that is blocked.
        connection = conn
        try {
            // Reading responseCode sends the request and blocks until the status line arrives.
            val code = conn.responseCode
            if (code == 401) {
                // Only revoke the session if /me confirms it is dead.
                Log.w(tag, "events 401 — verifying session with /me")
                if (AuthRepository.confirmSessionDead()) {
                    _events.emit(Event.SessionRevoked)
                }
                // Returning false keeps the backoff growing, so repeated 401s are retried ever
                // more slowly.
                return@withContext false
            }
            if (code !in 200..299) {
                Log.d(tag, "events HTTP $code")
                return@withContext false
            }
            BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE).use { reader ->
                consume(reader)
            }
            true
        } finally {
            // Runs on every exit path, including exceptions and cancellation.
            conn.disconnect()
        }
    }

    private suspend fun consume(reader: BufferedReader) {
        var eventName: String? = null
        val data = StringBuilder()
        // A stopped stream ends at the next line it reads, so it dispatches nothing after stop().
        while (currentCoroutineContext().isActive) {
            val line = try {
                // Null means the server closed the stream; an IOException, such as one caused by
                // disconnect from stop, also ends it without an error, so openAndConsume still
                // returns true.
                reader.readLine() ?: break
            } catch (e: IOException) {
                break
            }
            when {
                // A frame with data but no event line is dropped, as is any partial frame left
                // when the stream ends.
                line.isEmpty() -> {
                    // End of a frame.
                    eventName?.let { dispatch(it, data.toString()) }
                    eventName = null
                    data.setLength(0)
                }
                line.startsWith(":") -> {
                    // Comment / heartbeat line.
                }
                // Lines with other fields, such as id: or retry:, match no branch and are ignored.
                line.startsWith("event:") -> eventName = line.substring(6).trim()
                line.startsWith("data:") -> {
                    // Several data lines are joined with newlines, for example data: {"id":5 and
                    // data: } become {"id":5 followed by a newline and }.
                    if (data.isNotEmpty()) data.append('\n')
                    data.append(line.substring(5).trim())
                }
            }
        }
    }

    private suspend fun dispatch(event: String, data: String) {
        val evt = when (event) {
            "withdrawal_changed" -> Event.WithdrawalChanged(
                reason = jsonField(data, "reason"),
                id = jsonField(data, "id")?.toLongOrNull(),
            )
            "balance_changed" -> Event.BalanceChanged(jsonField(data, "reason"))
            "session_revoked" -> Event.SessionRevoked
            else -> null
        }
        // The local revoke runs before subscribers receive the event.
        if (evt is Event.SessionRevoked) AuthRepository.revokeLocally("server event")
        if (evt != null) _events.emit(evt)
    }

    /**
     * Minimal extractor for a string or number field of a flat JSON object.
     */
    private fun jsonField(json: String, key: String): String? {
        // Example: for {"id": 42, "reason":"x"} and key id, the search finds the colon, skips the
        // space, sees no quote and stops at the comma, giving "42". The first occurrence of the
        // quoted key anywhere in the text is used.
        val needle = "\"$key\""
        val start = json.indexOf(needle)
        if (start < 0) return null
        val colon = json.indexOf(':', start + needle.length)
        if (colon < 0) return null
        var i = colon + 1
        while (i < json.length && json[i].isWhitespace()) i++
        if (i >= json.length) return null
        if (json[i] == '"') {
            val end = json.indexOf('"', i + 1)
            return if (end < 0) null else json.substring(i + 1, end)
        }
        val end = json.indexOfAny(charArrayOf(',', '}'), i).let { if (it < 0) json.length else it }
        // An empty value or the literal null gives null, which dispatch passes on as a null reason
        // or id.
        return json.substring(i, end).trim().takeIf { it.isNotEmpty() && it != "null" }
    }
}
