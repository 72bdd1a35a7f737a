package com.oblaria.microbus.core

/** Protocol constants shared with the on-wire format. */
object Constants {
    /** uint16 app identifier at the start of every packet: 0x4D42 ("MB"). */
    const val APP_IDENTIFIER = 0x4D42

    /** Packet type bytes. */
    const val PACKET_TYPE_PAYMENT: Byte = 0x01
    /**
     * The type byte sits at offset 2, right after the app identifier. [peekPacketType] reads it to
     * route each packet.
     */
    const val PACKET_TYPE_BEACON: Byte = 0x03

    /** Bit allocation within the uint24 packed busId (14 bits route + 10 bits vehicle). */
    const val ROUTE_ID_BITS = 14
    const val VEHICLE_ID_BITS = 10
    /**
     * With 14 bits the largest route id is 16383.
     */
    const val ROUTE_ID_MAX = (1 shl ROUTE_ID_BITS) - 1
    /**
     * With 10 bits the largest vehicle id is 1023. Together the two fields fill exactly the 24
     * bits of the packed busId.
     */
    const val VEHICLE_ID_MAX = (1 shl VEHICLE_ID_BITS) - 1

    /** Minimum beacon RSSI (dBm). */
    const val BEACON_RSSI_THRESHOLD = -75

    /** Beacon advertising interval. */
    const val BEACON_ADVERTISE_INTERVAL_MS = 500L

    /** A vehicle counts as gone after this long with no beacon. */
    const val BEACON_STALE_TIMEOUT_MS = 5_000L

    /** Largest fare value (uint16). */
    const val FARE_MAX = 65_535

    /** Look-back window for dedup: 10 minutes. */
    const val DEDUP_WINDOW_MS = 600_000L

    /** Timestamp skew tolerance (±2 minutes). */
    const val TIMESTAMP_SKEW_TOLERANCE_S = 120

    /** How long a payment waits for confirmation. */
    const val PAYMENT_TIMEOUT_MS = 8_000L

    /** Grace period before a payment still in PAYING state counts as stale. */
    const val STALE_PAYING_GRACE_MS = 10_000L

    /** Max acknowledgements carried per beacon. */
    const val ACK_BATCH_MAX = 3

    /** Clock skew past which a warning is shown. */
    const val CLOCK_SKEW_WARN_MS = 90_000L

    /** Consecutive beacons with out-of-tolerance timestamps before the clock is treated as drifting. */
    const val CLOCK_DRIFT_BEACON_STREAK = 5

    /** How long after a payment timeout a beacon may still carry its ack. */
    const val LATE_ACK_WINDOW_MS = 30_000L

    /** Neighbouring minute buckets accepted when checking a beacon MAC. */
    const val BEACON_MAC_MINUTE_TOLERANCE = 1

    /** How many times each ack is broadcast. */
    const val ACK_BROADCAST_REPEATS = 3

    /** Debounce before the beacon is rebuilt. */
    const val BEACON_REBUILD_DEBOUNCE_MS = 150L

    /** Manufacturer ID carried by each beacon. */
    const val MANUFACTURER_ID = 0xFFFF

    /** Backend root for the app's network calls; the system property microbus.backend.url points it elsewhere. */
    val BACKEND_URL: String = System.getProperty("microbus.backend.url") ?: "https://transit-app.example"

    /** Support address surfaced in the app. */
    const val SUPPORT_EMAIL = "contact@transit-app.example"

}
