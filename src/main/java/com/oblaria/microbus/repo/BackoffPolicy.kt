package com.oblaria.microbus.repo

/**
 * Exponential backoff on consecutive upload failures. With the default
 * constants the delay grows as:
 *
 *   failures=1 → 30 s
 *   failures=2 → 60 s
 *   failures=3 → 2 m
 *   failures=4 → 4 m
 *   failures=5 → 8 m
 *   failures=6 → 10 m   (capped)
 *
 * Zero or fewer failures means no delay.
 */
class BackoffPolicy(
    val baseMs: Long = 30_000L,
    val maxMs: Long = 600_000L,
) {
    /**
     * Returns 0 for zero or negative counts; otherwise the delay is never above maxMs.
     */
    fun delayMs(consecutiveFailures: Int): Long {
        if (consecutiveFailures <= 0) return 0L
        // Clamp shift to 20 so we never overflow Long before applying the cap.
        val shift = (consecutiveFailures - 1).coerceAtMost(20)
        // Each extra failure doubles the delay: failures=3 gives shift 2, so 30000 shl 2 = 120000
        // ms before the cap.
        val raw = baseMs shl shift
        return raw.coerceAtMost(maxMs)
    }
}
