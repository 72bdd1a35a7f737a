package com.oblaria.microbus.repo

/** Outcome of one push attempt. */
enum class PushResult {
    /**
     * No pending rows, so no request was made.
     */
    NothingToSend,
    Ok,
    Failed,
}
