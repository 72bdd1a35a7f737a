package com.oblaria.microbus.trip

/**
 * One row per captured rider tap. The [packetB64] field holds the tap
 * payload bytes as Base64 text.
 *
 * Sync state:
 *   - [syncedAt] null  + [syncRejectedReason] null  → pending
 *   - [syncedAt] set   + [syncRejectedReason] null  → accepted
 *   - [syncedAt] null  + [syncRejectedReason] set   → rejected
 */
data class TripPaymentEntity(
    val id: Long = 0,
    val tripId: Long,
    val timestampMs: Long,
    val walletHex: String,
    val fare: Int,
    val routeId: Int,
    val packetB64: String,
    val syncedAt: Long? = null,
    val syncRejectedReason: String? = null,
    /** Which bus the rider tapped at. 0 means "no bus context". */
    val busId: Int = 0,
    /** Last-4 of the rider's phone, for display only. Null when the
     *  rider's phone wasn't known. */
    val phoneLast4: String? = null
)
