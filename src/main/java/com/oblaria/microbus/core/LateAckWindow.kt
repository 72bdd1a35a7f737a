package com.oblaria.microbus.core

/**
 * Holds the single armed late-ack window. While armed, [onBeacon] matches beacons against the held expectation
 * and returns the matching rowId.
 */
class LateAckWindow {
    private var armed: AckExpectation? = null

    val isArmed: Boolean get() = armed != null

    fun arm(expectation: AckExpectation) { armed = expectation }

    fun disarm() { armed = null }

    /**
     * Returns the rowId if [beacon] answers the armed expectation inside the window, else null.
     * One-shot: a match disarms; an expired window disarms too.
     */
    fun onBeacon(beacon: VehicleBeaconPacket, nowMs: Long): Long? {
        val exp = armed ?: return null
        // An expired window disarms itself on the first beacon seen after expiry, even when that
        // beacon would otherwise have matched.
        if (nowMs >= exp.expiresAtMs) { armed = null; return null }
        if (exp.matches(beacon, nowMs)) {
            // The window is cleared before the rowId is returned, so a repeated beacon carrying
            // the same ack cannot confirm the row a second time.
            armed = null
            return exp.rowId
        }
        return null
    }
}
