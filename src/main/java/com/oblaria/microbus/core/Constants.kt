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

/** Packs (routeId, vehicleId) into a 24-bit busId: route in the high 14 bits, vehicle in the low 10. */
fun packBusId(routeId: Int, vehicleId: Int): Int {
    // This rejects ids that would spill into the other field's bits and give two buses the same
    // packed id.
    require(routeId in 0..Constants.ROUTE_ID_MAX) { "routeId $routeId out of range 0..${Constants.ROUTE_ID_MAX}" }
    require(vehicleId in 0..Constants.VEHICLE_ID_MAX) { "vehicleId $vehicleId out of range 0..${Constants.VEHICLE_ID_MAX}" }
    // For example, route 12 and vehicle 3 give (12 << 10) | 3 = 12291, which is 0x003003.
    return (routeId shl Constants.VEHICLE_ID_BITS) or vehicleId
}

/** Writes a packed numeric busId to 3 bytes of [out] at [offset] (big-endian). */
fun writePackedBusId(out: ByteArray, offset: Int, packed: Int) {
    // Only the low 24 bits are written, and any higher bits of [packed] are dropped.
    out[offset] = ((packed ushr 16) and 0xFF).toByte()
    out[offset + 1] = ((packed ushr 8) and 0xFF).toByte()
    out[offset + 2] = (packed and 0xFF).toByte()
}

/** Reads a 3-byte big-endian packed numeric busId from [bytes] at [offset]. */
fun readPackedBusId(bytes: ByteArray, offset: Int): Int =
    ((bytes[offset].toInt() and 0xFF) shl 16) or
        ((bytes[offset + 1].toInt() and 0xFF) shl 8) or
        (bytes[offset + 2].toInt() and 0xFF)

/** Numeric key for a (route, vehicle) pair; the same value as the packed busId. */
fun vehicleKeyId(routeId: Int, vehicleId: Int): Int = packBusId(routeId, vehicleId)

/** Extracts the route number from a packed busId. */
fun unpackRouteId(packed: Int): Int = (packed ushr Constants.VEHICLE_ID_BITS) and Constants.ROUTE_ID_MAX

/** Extracts the vehicle number from a packed busId. */
fun unpackVehicleId(packed: Int): Int = packed and Constants.VEHICLE_ID_MAX
