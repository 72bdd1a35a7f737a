package com.oblaria.microbus.session

/**
 * Server-authoritative clock estimate. [observe] records the offset between a server-supplied
 * timestamp and the device clock, so [nowMs] estimates server-now instead of trusting the
 * device clock alone.
 */
object ServerClock {
    /**
     * Written by observe and read by nowMs, which may run on different threads; volatile makes a
     * new offset visible to readers without a lock.
     */
    @Volatile
    var offsetMs: Long = 0L

    /** Best estimate of current server time; equals device time until a server sample lands. */
    fun nowMs(): Long = System.currentTimeMillis() + offsetMs

    /**
     * Record the offset from a server-supplied time. Call with a freshly-issued server timestamp
     * at the moment it arrives, so the offset is current.
     */
    fun observe(serverTimeMs: Long, localNowMs: Long = System.currentTimeMillis()) {
        // A zero or negative server time is treated as absent, so a missing field can't shift the
        // clock back to the epoch.
        if (serverTimeMs <= 0L) return  // no server sample — keep the current offset
        offsetMs = serverTimeMs - localNowMs
    }
}
