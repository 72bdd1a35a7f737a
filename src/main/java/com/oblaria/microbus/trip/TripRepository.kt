package com.oblaria.microbus.trip

import android.content.Context
import android.util.Log

import com.oblaria.microbus.core.hexShort
import com.oblaria.microbus.session.Session

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.flow.Flow

class TripRepository(
    private val dao: TripDao,
    /** Resolves the identity that should own NEW rows. Defaults to the live
     *  session. */
    private val ownerProvider: () -> TripOwner? = { sessionOwner() },
) {

    private val tag = "TripRepo"

    /** The current identity, or null when nobody is signed in. Callers that get
     *  null must refuse to write and must see empty data from reads — never fall
     *  back to another driver's rows. */
    private fun owner(): TripOwner? = ownerProvider()
        ?: run { Log.w(tag, "no driver session — trip rows are quarantined"); null }

    // ── Trips ──────────────────────────────────────────────────────────────

    /** The active trip for the *current* driver, if any. */
    suspend fun activeTrip(): TripEntity? =
        owner()?.let { dao.activeTrip(it.busId, it.phone) }

    /**
     * Starts a trip and assigns the day's next number. The number is per
     * (bus, driver, day), so it rolls over each day.
     */
    suspend fun startTrip(routeId: Int, vehicleId: Int, nowMs: Long = System.currentTimeMillis()): TripEntity {
        val owner = owner()
            ?: throw IllegalStateException("cannot start a trip without a driver session")
        // Trips started within the same calendar day get the same bucket, so the next number is
        // one past that day's highest; a new day, or none yet, starts at 1.
        val bucket = dayBucket(nowMs)
        // Read-then-insert is not atomic, so two concurrent starts for the same owner and day can
        // read the same maximum and get the same number.
        val dayNumber = (dao.maxDayNumber(bucket, owner.busId, owner.phone) ?: 0) + 1
        val trip = TripEntity(
            startedAtMs = nowMs, endedAtMs = null, dayBucket = bucket, dayNumber = dayNumber,
            routeId = routeId, vehicleId = vehicleId, busId = owner.busId, driverPhone = owner.phone,
        )
        val id = dao.insertTrip(trip)
        // The inserted row's id is copied in because the id field of the trip built above is not
        // set to the one the database assigns.
        return trip.copy(id = id)
    }

    suspend fun endTrip(tripId: Long, nowMs: Long = System.currentTimeMillis()) {
        dao.endTrip(tripId, nowMs)
    }

    // ── Payments ───────────────────────────────────────────────────────────

    /**
     * Records a fare the bus just took. [packetB64] is the payment packet for
     * this fare, kept so unsent rows can be sent later. The fare is dropped
     * when no driver session exists to own it.
     */
    suspend fun recordPayment(
        tripId: Long, timestampMs: Long, walletId: ByteArray,
        fare: Int, routeId: Int, packetB64: String,
    ) {
        val owner = owner() ?: run {
            Log.w(tag, "dropping fare: no driver session to own it")
            return
        }
        // Only the first 4 bytes of the wallet id are stored, as hex, so stored rows cannot be
        // turned back into the full wallet id.
        dao.insertPayment(
            TripPaymentEntity(
                tripId = tripId, timestampMs = timestampMs, walletHex = hexShort(walletId, 4),
                fare = fare, routeId = routeId, packetB64 = packetB64,
                busId = owner.busId,
            )
        )
    }

    /** This driver's fares that have not been synced yet, across all trips. */
    suspend fun unsyncedPayments(): List<TripPaymentEntity> =
        owner()?.let { dao.unsyncedPayments(it.busId, it.phone) } ?: emptyList()

    /** Marks [ids] synced at [now]; no-op for an empty list. */
    suspend fun markSynced(ids: List<Long>, now: Long = System.currentTimeMillis()) {
        if (ids.isEmpty()) return
        dao.markSynced(ids, now)
    }

    /** Flags a row the backend rejected, with the given [reason]. */
    suspend fun markRejected(id: Long, reason: String) {
        dao.markRejected(id, reason)
    }

    /**
     * Assigns trips and payments that have no owner yet to the current driver.
     * Returns 0 when signed out, otherwise the number of trips plus payments
     * claimed.
     */
    suspend fun claimUntaggedRows(): Int {
        // When signed out, nothing is claimed, so untagged rows stay untagged until someone signs
        // in.
        val owner = owner() ?: return 0
        val trips = dao.claimUntaggedTrips(owner.busId, owner.phone)
        val payments = dao.claimUntaggedPayments(owner.busId, owner.phone)
        if (trips > 0 || payments > 0) {
            Log.w(tag, "claimed $trips legacy trips / $payments payments for bus ${owner.busId}")
        }
        return trips + payments
    }

    // ── Observation ────────────────────────────────────────────────────────

    fun observeAllTrips(): Flow<List<TripSummary>> {
        // The owner is read once, when the flow is built, so a later sign-in or sign-out is not
        // seen by this flow; observe again after the session changes.
        val owner = owner() ?: return kotlinx.coroutines.flow.flowOf(emptyList())
        return dao.observeAllTripSummaries(owner.busId, owner.phone)
    }

    fun observeTripSummary(tripId: Long): Flow<TripSummary?> {
        val owner = owner() ?: return kotlinx.coroutines.flow.flowOf(null)
        return dao.observeTripSummary(tripId, owner.busId, owner.phone)
    }

    fun observeTripPayments(tripId: Long): Flow<List<TripPaymentEntity>> {
        val owner = owner() ?: return kotlinx.coroutines.flow.flowOf(emptyList())
        return dao.observeTripPayments(tripId, owner.busId, owner.phone)
    }

    fun observeUnsent(): Flow<UnsentSummary> {
        val owner = owner() ?: return kotlinx.coroutines.flow.flowOf(UnsentSummary(0, 0))
        return dao.observeUnsent(owner.busId, owner.phone)
    }

    companion object {
        @Volatile private var instance: TripRepository? = null

        /**
         * Double-checked locking: the volatile read skips the lock once set, and the second check
         * inside the lock stops two threads from each building a repository.
         */
        fun get(context: Context): TripRepository = instance ?: synchronized(this) {
            instance ?: TripRepository(
                TripDatabase.get(context).tripDao(),
            ).also { instance = it }
        }

        /** The live driver session as an owner, or null when signed out. */
        fun sessionOwner(): TripOwner? {
            val info = Session.info
            val busId = info.busId ?: return null
            // A blank phone counts as signed out, just like a missing one.
            val phone = info.phone?.takeIf { it.isNotBlank() } ?: return null
            return TripOwner(busId, phone)
        }

        /** The grouping key for "day number": which calendar day a trip falls in. */
        private val bucketFormat =
            SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getDefault() }

        /**
         * SimpleDateFormat is not thread-safe, and this one instance is shared by all callers, so
         * they take turns on it.
         */
        fun dayBucket(timestampMs: Long): String =
            synchronized(bucketFormat) { bucketFormat.format(Date(timestampMs)) }
    }
}

/** Hex string → bytes. A trailing odd digit is ignored. */
fun walletHexToBytes(hex: String): ByteArray {
    val s = hex.lowercase()
    // Odd length "abc" gives 1 byte, 0xab. Non-hex characters make Character.digit return -1,
    // which corrupts that byte without throwing.
    return ByteArray(s.length / 2) { i ->
        ((Character.digit(s[i * 2], 16) shl 4) or Character.digit(s[i * 2 + 1], 16)).toByte()
    }
}
