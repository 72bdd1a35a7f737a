package com.oblaria.microbus.ble

import android.content.Context
import android.util.Base64
import android.util.Log
import com.oblaria.microbus.core.Constants
import com.oblaria.microbus.core.PacketParseException
import com.oblaria.microbus.core.PaymentDecision
import com.oblaria.microbus.core.PaymentPacket
import com.oblaria.microbus.core.S
import com.oblaria.microbus.core.VehicleBeaconPacket
import com.oblaria.microbus.core.classifyIncomingPayment
import com.oblaria.microbus.core.sweepDedupMap
import com.oblaria.microbus.feedback.Feedback
import com.oblaria.microbus.repo.SyncEngine
import com.oblaria.microbus.trip.TripRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Driver-side radio session: advertises the vehicle beacon and scans for rider
 * payments.
 *
 * This process-scoped singleton owns the advertiser, scanner, and the
 * acceptance logic on its own [scope]; the POS screen only observes [state]
 * and forwards its beacon configuration here via [configure].
 */
object DriverBleSession {
    private const val tag = "DriverBle"

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and with it the beacon loop
     * and collectors.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    private val _state = MutableStateFlow(BleSessionState())
    val state: StateFlow<BleSessionState> = _state.asStateFlow()

    // ---- session + beacon config (set via configure()) ----
    @Volatile private var started = false
    @Volatile private var activeTripId: Long? = null
    @Volatile private var vehicleId: Int = 0
    @Volatile private var routeId: Int? = null
    @Volatile private var fareAmount: Int? = null
    @Volatile private var busKey: ByteArray? = null
    @Volatile private var appContext: Context? = null
    private var trips: TripRepository? = null
    /** Wall time of the last beacon start failure, to throttle retries. */
    private var beaconFailedAtMs: Long? = null

    private var advertiser: BleAdvertiser? = null
    private var scanner: BleScanner? = null
    private var packetJob: Job? = null
    private var eventJob: Job? = null
    private var beaconLoopJob: Job? = null

    /** Dedup keys of accepted payments, mapped to the time (ms) they were accepted. */
    private val seenPayments = HashMap<String, Long>()

    /**
     * Update the beacon configuration from the POS screen. Safe to call before
     * [start]; re-broadcasts the beacon if running.
     */
    fun configure(
        vehicleId: Int,
        routeId: Int?,
        fareAmount: Int?,
        busKey: ByteArray?,
    ) {
        this.vehicleId = vehicleId
        this.routeId = routeId
        this.fareAmount = fareAmount
        this.busKey = busKey
        if (started) scope.launch { broadcastBeacon() }
    }

    /** Start (idempotent) advertising + scanning for the active trip. */
    fun start(context: Context, tripId: Long) {
        // Only the application context is kept, so this singleton never holds an Activity.
        val appCtx = context.applicationContext
        appContext = appCtx
        activeTripId = tripId
        // A repeat start only updates the trip id and re-broadcasts; the jobs and scanner stay as
        // they are.
        if (started) {
            // Already running: just re-broadcast the beacon.
            scope.launch { broadcastBeacon() }
            return
        }
        if (!BlePermissions.allGranted(appCtx)) {
            // started stays false, so a later start can try again once permissions are granted.
            _state.update { it.copy(errorMessage = "هناك صلاحية ناقصة. حاول مرة أخرى.") }
            return
        }

        // The advertiser and scanner are reused across stop/start; only dispose releases them.
        if (advertiser == null) advertiser = BleAdvertiser(appCtx)
        val scn = scanner ?: BleScanner(appCtx).also { scanner = it }
        trips = TripRepository.get(appCtx)
        // Must be set before broadcastBeacon runs, which returns early while started is false.
        started = true
        _state.update { it.copy(running = true, errorMessage = null) }

        eventJob = scope.launch {
            scn.events.collect { onScannerEvent(it) }
        }
        packetJob = scope.launch {
            scn.packets.collect { onPacket(it) }
        }

        // First beacon publish, then start the scanner.
        scope.launch {
            broadcastBeacon()
            try {
                scn.start()
                _state.update { it.copy(isScanning = true) }
            } catch (t: Throwable) {
                _state.update { it.copy(errorMessage = scanErrorMessage(t)) }
            }
        }
        // Beacon loop runs independently of the scanner start and republishes
        // the beacon every 500 ms so config and ACK changes reach riders.
        beaconLoopJob = scope.launch {
            while (true) {
                delay(Constants.BEACON_ADVERTISE_INTERVAL_MS)
                tickBeacon()
            }
        }
    }

    /** Stop advertising + scanning and drop session state. */
    fun stop() {
        // Cleared first so an in-flight broadcastBeacon sees it and does not report advertising.
        started = false
        activeTripId = null
        beaconLoopJob?.cancel()
        beaconLoopJob = null
        packetJob?.cancel()
        packetJob = null
        eventJob?.cancel()
        eventJob = null
        // Captured before launching, so dispose() nulling the fields cannot stop the stop calls.
        val scn = scanner
        val adv = advertiser
        scope.launch {
            scn?.stop()
            adv?.stop()
        }
        _state.update {
            // Dropping pending ACKs keeps an old trip's tokens out of the next session's beacon.
            it.copy(running = false, isAdvertising = false, isScanning = false, pendingAcks = emptyList())
        }
    }

    /** Stop the session and release the scanner and advertiser. */
    fun dispose() {
        stop()
        scanner?.dispose()
        advertiser?.dispose()
        scanner = null
        advertiser = null
    }

    /** Restart the session for the active trip, e.g. after a fatal error. */
    fun retry(context: Context) {
        // No-op without an active trip; the id is read before stop() clears it.
        val tripId = activeTripId ?: return
        stop()
        scope.launch {
            delay(600)
            // Cleared so the first tick after restart is not held back by an old cooldown.
            beaconFailedAtMs = null
            _state.update { it.copy(errorMessage = null) }
            start(context, tripId)
        }
    }

    // ---------------------------------------------------------------- internals

    /** Rebuild the beacon and (re)start LE advertising. No-op until configured. */
    private suspend fun broadcastBeacon() {
        // While Bluetooth is off the beacon stays silent; the Adapter event re-broadcasts when it
        // comes back.
        if (!started || !_state.value.bluetoothOn) return
        val rid = routeId
        val fare = fareAmount
        val key = busKey
        val adv = advertiser
        // Not configured yet: leave the radio silent.
        if (rid == null || fare == null || key == null || adv == null) {
            _state.update { it.copy(isAdvertising = false) }
            return
        }
        // Carry up to 3 pending ACK tokens (most recent first).
        val acks = _state.value.pendingAcks.take(Constants.ACK_BATCH_MAX).map { it.ack }
        val beacon = VehicleBeaconPacket.build(key, rid, vehicleId, fare, acks).encode()
        try {
            adv.startCoalesced(beacon)
            // Re-checking after the suspending start keeps a stop() that ran meanwhile from being
            // overwritten with isAdvertising = true or a cleared failure time.
            if (!started) return   // session stopped concurrently
            beaconFailedAtMs = null
            _state.update { it.copy(isAdvertising = true) }
        } catch (t: Throwable) {
            // Cancellation must propagate; otherwise a cancelled loop would be recorded as a
            // beacon failure and start the retry cooldown.
            if (t is CancellationException) throw t
            // Surface the failure and throttle retries (see tickBeacon).
            Log.w(tag, "start beacon failed: ${t.message}")
            beaconFailedAtMs = System.currentTimeMillis()
            _state.update { it.copy(isAdvertising = false, errorMessage = S.errAdvertise(t)) }
        }
    }

    /**
     * Beacon send-loop cadence. Skipped while Bluetooth is off or a beacon
     * failure is still inside its 5 s retry cooldown.
     */
    private suspend fun tickBeacon() {
        if (!started || !_state.value.bluetoothOn) return
        val failedAt = beaconFailedAtMs
        // Example: a failure at 10_000 ms skips every tick until 15_000 ms, so the advertiser is
        // not restarted on each loop pass.
        if (failedAt != null && System.currentTimeMillis() - failedAt < 5_000L) return
        ageAcks()          // count down repeats, drop exhausted
        broadcastBeacon()  // rebuild + restart with the freshest state
    }

    /**
     * Age the ACK queue by one tick. Only the first 3 entries ride in the
     * beacon, so only those spend a repeat. Exhausted entries disappear. Synchronized with
     * [enqueueAck]: each reads the queue and writes it back.
     */
    @Synchronized
    private fun ageAcks() {
        val acks = _state.value.pendingAcks
        if (acks.isEmpty()) return
        // Only the first ACK_BATCH_MAX entries lose a repeat per tick; the rest keep their count
        // until they move into the batch. An entry at 1 repeat reaches 0 and is dropped.
        val aged = acks.mapIndexedNotNull { idx, a ->
            val r = if (idx < Constants.ACK_BATCH_MAX) a.repeatsRemaining - 1 else a.repeatsRemaining
            if (r > 0) a.withRepeats(r) else null
        }
        // Skip the state update when nothing changed.
        if (aged.size == acks.size && aged.zip(acks)
                .all { (x, y) -> x.repeatsRemaining == y.repeatsRemaining }
        ) return
        _state.update { it.copy(pendingAcks = aged) }
    }

    /**
     * Enqueue a freshly-expected ACK for repetition. Newest rides at the head;
     * re-issues reset to 3 repeats.
     */
    @Synchronized
    private fun enqueueAck(ack: ByteArray) {
        val acks = _state.value.pendingAcks
        val existing = acks.indexOfFirst { it.ack.contentEquals(ack) }
        // A re-issued ACK is moved to the head with its count reset, so the queue never holds the
        // same token twice and it is placed back into the next beacon.
        if (existing >= 0) {
            val reset = acks[existing].withRepeats(Constants.ACK_BROADCAST_REPEATS)
            val without = acks.toMutableList().apply { removeAt(existing) }
            _state.update { it.copy(pendingAcks = listOf(reset) + without) }
        } else {
            _state.update { it.copy(pendingAcks = listOf(PendingAck(ack, Constants.ACK_BROADCAST_REPEATS)) + it.pendingAcks) }
        }
    }

    private fun onScannerEvent(e: BleScannerEvent) {
        when (e) {
            is BleScannerEvent.Scanning -> _state.update { it.copy(isScanning = e.on) }
            is BleScannerEvent.Adapter -> {
                _state.update {
                    it.copy(
                        bluetoothOn = e.on,
                        isAdvertising = if (e.on) it.isAdvertising else false,
                        errorMessage = if (e.on) null else it.errorMessage,
                    )
                }
                if (e.on && started) {
                    scope.launch { broadcastBeacon() }
                }
            }
            is BleScannerEvent.Error -> _state.update { it.copy(errorMessage = "Scan error: ${e.message}") }
        }
    }

    private fun onPacket(pkt: IncomingPacket) {
        // Packet types other than payment are ignored.
        when (pkt.packetType) {
            // Packet type 1 is a payment.
            Constants.PACKET_TYPE_PAYMENT -> handlePayment(pkt)
        }
    }

    /**
     * Validate an incoming payment (unverified pre-decode → wrong-vehicle → fare →
     * freshness → dedup-or-accept) and, on accept, enqueue its ACK + persist it.
     * Rejections are logged only.
     */
    private fun handlePayment(pkt: IncomingPacket) {
        // Payments arriving before configuration or outside a trip are dropped without logging.
        val tripId = activeTripId ?: return
        val rid = routeId ?: return
        val fare = fareAmount ?: return
        val key = busKey ?: return
        val repo = trips ?: return

        // Decoded without MAC verification.
        val unverified = try {
            PaymentPacket.decodeUnverified(pkt.bytes)
        } catch (e: PacketParseException) {
            Log.d(tag, "reject payment: ${e.reason}")
            return
        }

        val now = System.currentTimeMillis()
        val decision = classifyIncomingPayment(unverified, rid, vehicleId, fare, now, seenPayments)

        when (decision) {
            is PaymentDecision.WrongVehicle -> {
                Log.d(tag, "reject payment: wrong (route,vehicle) (${unverified.routeId},${unverified.vehicleId})")
                return
            }
            is PaymentDecision.WrongFare -> {
                Log.d(tag, "reject payment: fare ${decision.fare} != configured ${decision.expected}")
                return
            }
            is PaymentDecision.TimestampSkew -> {
                Log.d(tag, "reject payment: timestamp skew ${decision.skewSeconds}s")
                return
            }
            is PaymentDecision.Duplicate -> {
                // Re-ack only.
                enqueueAck(unverified.expectedAck(key))
                scope.launch { broadcastBeacon() }
                Log.d(tag, "dedup payment ${decision.dedupKey} — re-acking only")
                return
            }
            is PaymentDecision.Accept -> {
                enqueueAck(unverified.expectedAck(key))
                scope.launch { broadcastBeacon() }
                appContext?.let { Feedback.success(it) }
                // Mark as seen, then evict aged entries.
                seenPayments[decision.dedupKey] = decision.nowMs
                sweepSeenPayments(decision.nowMs)
                // Base64 of the full packet, stored with the payment record.
                val proof = Base64.encodeToString(pkt.bytes, Base64.NO_WRAP)
                scope.launch {
                    repo.recordPayment(
                        tripId = tripId,
                        timestampMs = decision.nowMs,
                        walletId = unverified.walletId,
                        fare = unverified.fare,
                        routeId = unverified.routeId,
                        packetB64 = proof,
                    )
                    // Sync is requested only after the record has been written.
                    SyncEngine.requestSync()
                }
            }
        }
    }

    /** Evict aged entries from the dedup map. */
    fun sweepDedup(nowMs: Long = System.currentTimeMillis()) {
        sweepSeenPayments(nowMs)
    }

    private fun sweepSeenPayments(nowMs: Long) {
        val updated = sweepDedupMap(seenPayments, nowMs)
        if (updated.size != seenPayments.size) {
            // Trims the existing map in place because seenPayments is a val shared with
            // classifyIncomingPayment; this only runs when the sweep removed something.
            seenPayments.keys.retainAll(updated.keys)
        }
    }

    /** Map a scan failure to a localized, actionable message. */
    private fun scanErrorMessage(t: Throwable): String {
        // A null message falls through to the generic text.
        val msg = t.message ?: ""
        return when {
            msg.contains("SCAN_FAILED_APPLICATION_REGISTRATION_FAILED") ->
                "حدث خلل ما. أغلق البلوتوث وافتحه ثم حاول مرة أخرى."
            msg.contains("SCAN_FAILED_FEATURE_UNSUPPORTED") ->
                "هذا الهاتف غير مدعوم لتشغيل التطبيق."
            msg.contains("ACCESS_FINE_LOCATION") ->
                "افتح خدمة الموقع وارجع إلى التطبيق."
            else -> "Scan error: $msg"
        }
    }
}
