@file:JvmName("NetResultKt")

package com.oblaria.microbus.net

/** Convenience: map a successful result, pass through transport/server errors. */
inline fun <T, R> NetResult<T>.map(transform: (T) -> R): NetResult<R> = when (this) {
    is NetResult.Ok -> NetResult.Ok(transform(value))
    is NetResult.ServerError -> this
    is NetResult.NetworkError -> this
}

/** Returns the [NetResult.Ok] value, or null for the two error variants. */
fun <T> NetResult<T>.valueOrNull(): T? = (this as? NetResult.Ok)?.value
