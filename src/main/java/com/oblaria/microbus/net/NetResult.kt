package com.oblaria.microbus.net

/**
 * Networking outcome: one of three disjoint variants.
 *
 *   - `Ok(value)`      — success with a decoded body.
 *   - `ServerError`    — the backend answered with an error; the raw `body`
 *                        is preserved so callers can extract more detail.
 *   - `NetworkError`   — transport failed before a response was received.
 */
sealed class NetResult<out T> {
    /**
     * Errors extend NetResult<Nothing>, so ServerError and NetworkError fit any NetResult<T>; this
     * lets map pass them through unchanged without rebuilding them.
     */
    data class Ok<out T>(val value: T) : NetResult<T>()

    /**
     * Backend returned an error. [httpStatus] is the raw HTTP code.
     * [body] is whatever body came back, if any.
     */
    data class ServerError(val httpStatus: Int, val body: String?) : NetResult<Nothing>()

    /**
     * Transport-level failure: no response received. [cause] is the
     * underlying exception.
     */
    data class NetworkError(val cause: Throwable) : NetResult<Nothing>()
}

/** Convenience: map a successful result, pass through transport/server errors. */
inline fun <T, R> NetResult<T>.map(transform: (T) -> R): NetResult<R> = when (this) {
    is NetResult.Ok -> NetResult.Ok(transform(value))
    is NetResult.ServerError -> this
    is NetResult.NetworkError -> this
}

/** Returns the [NetResult.Ok] value, or null for the two error variants. */
fun <T> NetResult<T>.valueOrNull(): T? = (this as? NetResult.Ok)?.value
