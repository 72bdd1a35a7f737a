@file:JvmName("ConstantsKt")

package com.oblaria.microbus.core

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
