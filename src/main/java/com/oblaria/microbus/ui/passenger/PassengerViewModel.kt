package com.oblaria.microbus.ui.passenger

import android.app.Application
import android.util.Base64
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblaria.microbus.ble.BleAdvertiser
import com.oblaria.microbus.ble.BlePermissions
import com.oblaria.microbus.ble.BleScanner
import com.oblaria.microbus.ble.BleScannerEvent
import com.oblaria.microbus.ble.IncomingPacket
import com.oblaria.microbus.core.AckExpectation
import com.oblaria.microbus.core.Constants
import com.oblaria.microbus.core.LateAckWindow
import com.oblaria.microbus.core.PacketParseException
import com.oblaria.microbus.core.PaymentPacket
import com.oblaria.microbus.core.S
import com.oblaria.microbus.core.VehicleBeaconPacket
import com.oblaria.microbus.core.vehicleKeyId
import com.oblaria.microbus.repo.PassengerRepository
import com.oblaria.microbus.repo.RouteRepository
import com.oblaria.microbus.repo.SyncEngine
import com.oblaria.microbus.session.ServerClock
import com.oblaria.microbus.session.Session
import com.oblaria.microbus.trip.PassengerPaymentEntity
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the passenger's payment flow:
 *
 *  - **Discovery** — collects [BleScanner] packets, verifies vehicle
 *    beacons and keeps the list of nearby vehicles.
 *  - **Payment** — signs a [PaymentPacket], hands it to [advertiser] and
 *    waits for the vehicle's ACK in its beacon.
 *  - **Late ACK** — after a failed or cancelled payment, keeps listening
 *    for the ACK for a short window (see [LateAckWindow]).
 */
class PassengerViewModel(app: Application) : AndroidViewModel(app) {

    private val tag = "Passenger"

    internal val advertiser = BleAdvertiser(app.applicationContext)
    private val scanner = BleScanner(app.applicationContext)
    private val passengerRepo = PassengerRepository.get(app.applicationContext)
    private val routeRepo = RouteRepository.get(app.applicationContext)

    // Requires a logged-in Session with a verified wallet key; fail at
    // construction otherwise.
    private val phone: String =
        Session.info.phone
            ?: throw IllegalStateException("PassengerViewModel created without a phone in Session")
    private val walletKey: ByteArray =
        Session.info.walletKey
            ?: throw IllegalStateException(
                "PassengerViewModel created without a walletKey — caller must verify OTP first"
            )

    internal val _state = MutableStateFlow(PassengerUiState(phone = phone))
    val state: StateFlow<PassengerUiState> = _state.asStateFlow()

    /** Vehicle keys for beacon verification, as observed from the route
     * repository. */
    @Volatile
    internal var vehicleKeys: Map<Int, ByteArray> = emptyMap()

    /** route_id → fare map from the route repository. Drives
     * [startPayment]'s fare validation — the beacon-decoded fare must match
     * it or the payment is refused. */
    @Volatile
    internal var routeFares: Map<Int, Int> = emptyMap()

    /** The Payment currently being advertised, if any. */
    internal var inFlight: PaymentInFlight? = null

    /**
     * Post-failure detection — see [LateAckWindow]. Holds a failed or
     * cancelled Payment's expected ack for 30 s so a beacon that arrives
     * afterwards is still attributed.
     */
    private val lateAck = LateAckWindow()
    private var lateAckJob: Job? = null

    /** Vehicle of the Payment held in [lateAck], used to fill in the
     * Confirmed state when a late ack arrives. */
    private var lateVehicle: DiscoveredVehicle? = null

    private var packetJob: Job? = null
    private var eventJob: Job? = null
    private var evictJob: Job? = null
    private var timeoutJob: Job? = null
    private var rotationJob: Job? = null
    private var flashErrorJob: Job? = null
    private var payJob: Job? = null

    /** True once [startSession] has passed the permission gate; makes
     * [startSession] a no-op until [stopSession]. */
    private var started: Boolean = false

    private var historyJob: Job? = null
    private var balanceJob: Job? = null
    private var routesJob: Job? = null
    private var keysJob: Job? = null
    private var faresJob: Job? = null

    init {
        // Fail Payment rows that have been stuck in Paying for more than 10 s.
        viewModelScope.launch {
            // A row still Paying 10 s after capture cannot belong to this ViewModel's rotation,
            // which was never started for it.
            val cutoff = System.currentTimeMillis() - Constants.STALE_PAYING_GRACE_MS
            val swept = passengerRepo.failStalePayingRows(cutoff)
            if (swept > 0) Log.i(tag, "failed $swept stale Paying rows")
        }

        // Reactive history and balance flows.
        historyJob = viewModelScope.launch {
            passengerRepo.observePayments(phone).collect { rows ->
                _state.update { it.copy(history = rows.map(PassengerPaymentEntity::toUi)) }
            }
        }
        balanceJob = viewModelScope.launch {
            passengerRepo.observeBalance(phone).collect { bal ->
                _state.update { it.copy(balance = bal.amount, balanceLoaded = true) }
            }
        }
        // Route catalog, vehicle keys and fare map.
        routesJob = viewModelScope.launch {
            routeRepo.observeAll().collect { routes ->
                _state.update { it.copy(routeNames = routes.associate { r -> r.id to r.name }) }
            }
        }
        keysJob = viewModelScope.launch {
            routeRepo.observeVehicleKeys().collect { vehicleKeys = it }
        }
        faresJob = viewModelScope.launch {
            routeRepo.observeFares().collect { routeFares = it }
        }
        // Best-effort baseline sync.
        SyncEngine.requestSync()
    }

    /**
     * Checks the BLE permissions and starts scanning for vehicle beacons.
     * No-op once [started] is true or after [onCleared].
     */
    fun startSession() {
        // disposed blocks a retry launched just before onCleared from restarting BLE on a
        // torn-down scanner.
        if (started || disposed) return

        if (!BlePermissions.allGranted(getApplication())) {
            _state.update { it.copy(error = "هناك صلاحية ناقصة. حاول مرة أخرى.") }
            return
        }
        started = true

        _state.update { it.copy(error = null) }

        // Subscribe to scanner events and packets before starting the scan.
        eventJob = viewModelScope.launch {
            scanner.events.collect { onScannerEvent(it) }
        }
        packetJob = viewModelScope.launch {
            scanner.packets.collect { onPacket(it) }
        }

        viewModelScope.launch {
            try {
                scanner.start()
                _state.update { it.copy(scanning = true) }
            } catch (t: Throwable) {
                _state.update {
                    it.copy(error = scanErrorMessage(t))
                }
            }
        }

        // Sweep expired discoveries on a 1-second cadence.
        evictJob = viewModelScope.launch {
            while (true) {
                delay(1_000L)
                evictStaleVehicles()
            }
        }

        // Hint the user if the phone's clock is more than 90 s off the server's.
        if (kotlin.math.abs(ServerClock.offsetMs) > Constants.CLOCK_SKEW_WARN_MS) flashClockHint()
    }

    /**
     * Restarts the session and clears the error.
     */
    fun retry() {
        // stopSession's BLE stop runs in its own coroutine, so the scan may be restarted before
        // the previous stop has finished.
        viewModelScope.launch {
            stopSession()
            _state.update { it.copy(error = null) }
            startSession()
        }
    }

    fun stopSession() {
        started = false
        cancelAllTimers()
        packetJob?.cancel(); packetJob = null
        eventJob?.cancel(); eventJob = null
        // Snapshot any in-flight Payment before we clear it — if the session
        // ends mid-payment its row is marked Failed.
        val flying = inFlight
        inFlight = null
        // A session stop does not leave a late-ack window open, unlike cancelPayment.
        disarmLateAck()
        // advertiser.stop() suspends, so BLE is stopped in a coroutine.
        viewModelScope.launch {
            scanner.stop()
            advertiser.stop()
            if (flying != null) {
                passengerRepo.advanceToFailed(flying.rowId)
            }
        }
        // Back to Idle with an empty discovery list.
        _state.update {
            it.copy(
                scanning = false,
                advertising = false,
                vehicles = emptyMap(),
                currentTargetVehicleId = null,
                paymentStatus = PaymentStatus.Idle,
                lateAckPending = false
            )
        }
    }

    /**
     * Manual-payment entry from the discovery row tap. The fare is the one
     * decoded from the vehicle's beacon, snapshotted into
     * [DiscoveredVehicle.fare]; [startPayment] checks it against the synced
     * route fares.
     */
    fun payVehicle(targetId: Int) {
        // A second tap while the first is still starting its payment is dropped: the guards in
        // startPayment only see the first once its row is stored.
        if (payJob?.isActive == true) return
        payJob = viewModelScope.launch { startPayment(targetId) }
    }

    /**
     * Clears a terminal payment state back to [PaymentStatus.Idle] once the user has read
     * the result. Only acts on Confirmed/Failed so a racing tap can't wipe an in-flight
     * payment.
     */
    fun acknowledgePaymentResult() {
        val status = _state.value.paymentStatus
        if (status != PaymentStatus.Confirmed && status != PaymentStatus.Failed) return
        _state.update {
            it.copy(
                lastPaidVehicleId = null,
                paymentVehicle = null,
                paymentStatus = PaymentStatus.Idle
            )
        }
    }

    /**
     * Stops a Payment that is in flight (status = Paying) and marks its row
     * Failed.
     */
    fun cancelPayment() {
        val flying = inFlight ?: return
        // Cleared first so a confirm already launched from a beacon sees a different inFlight and
        // does nothing.
        inFlight = null
        timeoutJob?.cancel(); timeoutJob = null
        rotationJob?.cancel(); rotationJob = null
        viewModelScope.launch {
            advertiser.stop()
            passengerRepo.advanceToFailed(flying.rowId)
        }
        // The bus may still have heard the payment; arm the late-ack window
        // so a beacon in the next 30 s can still confirm it.
        armLateAck(flying)
        _state.update {
            it.copy(
                advertising = false,
                currentTargetVehicleId = null,
                paymentStatus = PaymentStatus.Idle
            )
        }
    }

    private suspend fun startPayment(targetVehicleId: Int) {
        val current = _state.value
        // Both guards are needed: status stays Confirmed or Failed after inFlight is cleared until
        // acknowledgePaymentResult, and inFlight may be set before status becomes Paying.
        if (current.paymentStatus != PaymentStatus.Idle) return
        if (inFlight != null) return
        val target = current.vehicles[targetVehicleId] ?: run {
            flashError("المركبة بعيدة")
            return
        }
        // Fare validation — the beacon's fare drives the wallet debit, so it
        // must agree with the locally-synced route catalog. A mismatch means
        // either a stale catalog or a swapped beacon; refuse rather than pay a
        // fare the passenger didn't agree to.
        val catalogFare = routeFares[target.routeId]
        // A null catalog fare means the fares flow has not delivered this route yet; it is refused
        // the same way as a mismatch, so nothing is paid before the first sync.
        if (catalogFare == null || catalogFare != target.fare) {
            Log.w(
                tag, "refusing fare ${target.fare} for route ${target.routeId}: " +
                "catalog says $catalogFare"
            )
            flashError("بانتظار مزامنة الأجرة من الخادم")
            return
        }
        val vehicleKey = vehicleKeys[vehicleKeyId(target.routeId, target.vehicleId)]
            ?: run { flashError("المركبة بعيدة"); return }
        val walletId = Session.info.walletId
            ?: run { flashError("لم نتمكن من الاتصال — تأكد من الإنترنت"); return }
        // Compared against the beacon fare, which the check above has already tied to the catalog.
        if (current.balance < target.fare) {
            flashError("رصيدك غير كافٍ — تحتاج إلى ${target.fare} ل.س")
            return
        }
        if (!current.bluetoothOn) {
            flashError("البلوتوث مغلق")
            return
        }

        // Sequence is the server-adjusted time in seconds.
        val seq = (ServerClock.nowMs() / 1000L).toInt()
        val payload = PaymentPacket.build(
            walletKey = walletKey,
            walletId = walletId,
            routeId = target.routeId,
            vehicleId = target.vehicleId,
            fare = target.fare,
            timestampSeconds = seq
        )
        val paymentBytes = payload.encode()
        // A base64 copy of the packet is stored on the row.

        val now = System.currentTimeMillis()
        val rowId = passengerRepo.startInFlightPayment(
            phone = phone,
            timestampMs = now,
            tsSeconds = seq,
            amount = target.fare,
            routeId = target.routeId,
            vehicleId = target.vehicleId,
            packetB64 = Base64.encodeToString(paymentBytes, Base64.NO_WRAP)
        )

        val flying = PaymentInFlight(
            rowId = rowId,
            vehicle = target,
            expectedAck = payload.expectedAck(vehicleKey),
            paymentBytes = paymentBytes
        )
        // Publish the flight so a beacon arriving during the rotation's first
        // slot has somewhere to land. If advertising below fails we roll
        // back by nulling [inFlight].
        inFlight = flying

        // Show Paying before the advertiser starts.
        _state.update {
            it.copy(
                currentTargetVehicleId = target.vehicleId,
                lastPaidVehicleId = null,
                paymentVehicle = target,
                paymentStatus = PaymentStatus.Paying,
                lateAckPending = false,
                error = null
            )
        }
        try {
            advertiser.start(paymentBytes)
            // A cancel or stopSession during the await above already moved
            // [inFlight] on; nothing more to do for this flight.
            if (inFlight != flying) return
            _state.update { it.copy(advertising = true) }
        } catch (t: Throwable) {
            // The same race on the failure path; the other caller already advanced the row, so it
            // is not failed a second time.
            if (inFlight != flying) return // cancel / stopSession raced; treat as already-failed
            inFlight = null
            passengerRepo.advanceToFailed(rowId)
            _state.update {
                it.copy(
                    advertising = false,
                    currentTargetVehicleId = null,
                    paymentVehicle = null,
                    paymentStatus = PaymentStatus.Idle,
                    error = S.errAdvertise(t)
                )
            }
            return
        }

        // Payment timeout, started once the advertiser is up.
        timeoutJob = viewModelScope.launch {
            delay(Constants.PAYMENT_TIMEOUT_MS)
            onPaymentFailed(flying)
        }

        // Keep re-advertising the signed Payment while it is in flight.
        rotationJob?.cancel()
        rotationJob = viewModelScope.launch {
            // The loop ends on its own once inFlight moves to another flight or null, so confirm,
            // fail, cancel and stopSession all stop rebroadcasting even if the job is not
            // cancelled; each pass re-starts the advertiser with the same signed bytes. A failed
            // restart is swallowed, so the next pass retries and the timeout still ends the payment.
            while (inFlight == flying) {
                delay(1_000L)
                runCatching { advertiser.start(paymentBytes) }
            }
        }
    }

    /**
     * Called by [handleBeacon] when a beacon carries the expected ACK
     * for the in-flight Payment. Stops advertising, flips the status
     * to Confirmed, and advances the persisted row.
     */
    private suspend fun onPaymentConfirmed(flying: PaymentInFlight) {
        if (inFlight != flying) return
        inFlight = null
        timeoutJob?.cancel(); timeoutJob = null
        rotationJob?.cancel(); rotationJob = null
        advertiser.stop()
        passengerRepo.advanceToConfirmed(flying.rowId)
        _state.update {
            it.copy(
                advertising = false,
                currentTargetVehicleId = null,
                lastPaidVehicleId = flying.vehicle.vehicleId,
                paymentStatus = PaymentStatus.Confirmed,
                error = null
            )
        }
        // Sync now so the confirmed payment reaches the server.
        SyncEngine.requestSync()
    }

    /**
     * Called when no ACK arrived in time or Bluetooth was turned off.
     * Stops advertising, advances the row to Failed and flips the state
     * to Failed.
     */
    internal suspend fun onPaymentFailed(flying: PaymentInFlight) {
        if (inFlight != flying) return
        inFlight = null
        rotationJob?.cancel(); rotationJob = null
        advertiser.stop()
        passengerRepo.advanceToFailed(flying.rowId)
        // Arm the late-ack window before flipping the state to Failed.
        armLateAck(flying)
        _state.update {
            it.copy(
                advertising = false,
                currentTargetVehicleId = null,
                paymentStatus = PaymentStatus.Failed
            )
        }
    }

    /**
     * Opens the [LateAckWindow] for [flying] for 30 s and starts a
     * companion coroutine that disarms it afterwards. The UI's
     * [PassengerUiState.lateAckPending] mirrors the armed state.
     */
    private fun armLateAck(flying: PaymentInFlight) {
        val now = System.currentTimeMillis()
        // The copy keeps rowId and expected ACK but gives a 30 s expiry, e.g. armed at 1,000,000
        // ms it stops matching after 1,030,000 ms even if the disarm job has not yet run.
        lateAck.arm(
            flying.expectation.copy(
                expiresAtMs = now + Constants.LATE_ACK_WINDOW_MS
            )
        )
        lateVehicle = flying.vehicle
        // Re-arming replaces any previous window, so only the latest failed or cancelled payment
        // can be confirmed late.
        lateAckJob?.cancel()
        lateAckJob = viewModelScope.launch {
            delay(Constants.LATE_ACK_WINDOW_MS)
            disarmLateAck()
        }
        _state.update { it.copy(lateAckPending = true) }
    }

    /**
     * Disarms a pending late-ack window without confirming anything.
     * Idempotent — safe to call from [stopSession], [onLateAck], or the
     * window's own timeout. Drops the captured vehicle alongside the
     * expectation.
     */
    private fun disarmLateAck() {
        lateAck.disarm()
        lateAckJob?.cancel(); lateAckJob = null
        lateVehicle = null
        // Skips emitting an identical state when nothing was pending.
        if (_state.value.lateAckPending) {
            _state.update { it.copy(lateAckPending = false) }
        }
    }

    /**
     * Confirms a late ACK: disarms the window, flips the persisted row from
     * Failed to Confirmed and, unless a new payment has started, shows
     * Confirmed.
     */
    private suspend fun onLateAck(rowId: Long) {
        // Captured before disarmLateAck clears lateVehicle, so the Confirmed state can still show
        // which vehicle was paid.
        val vehicle = lateVehicle
        disarmLateAck()
        val updated = passengerRepo.confirmLateAck(rowId)
        // False when the row was not in a state the repository would flip, so no UI change or sync
        // follows.
        if (!updated) return
        Log.i(tag, "late ack: row $rowId Failed → Confirmed")
        // Only flip the UI to Confirmed if no new payment has started — a
        // fresh Paying supersedes the passive late-ack acknowledgement.
        val s = _state.value
        // A fresh Paying or an already Confirmed result is left untouched.
        if (s.paymentStatus == PaymentStatus.Idle || s.paymentStatus == PaymentStatus.Failed) {
            _state.update {
                it.copy(
                    currentTargetVehicleId = null,
                    lastPaidVehicleId = vehicle?.vehicleId ?: it.lastPaidVehicleId,
                    paymentVehicle = vehicle ?: it.paymentVehicle,
                    paymentStatus = PaymentStatus.Confirmed
                )
            }
        }
        SyncEngine.requestSync()
    }

    /**
     * Adapter from [BleScanner.packets] into per-packet decoding. Every
     * packet goes through [IncomingPacket.packetType] before we touch the
     * bytes.
     */
    internal fun onPacket(pkt: IncomingPacket) {
        // A null packet type falls through to the else branch and is ignored.
        when (pkt.packetType?.toInt()) {
            // 3 = vehicle beacon
            Constants.PACKET_TYPE_BEACON.toInt() -> handleBeacon(pkt)
            else -> Unit
        }
    }

    private fun handleBeacon(pkt: IncomingPacket) {
        val beacon = try {
            VehicleBeaconPacket.decodeUnverified(pkt.bytes)
        } catch (_: PacketParseException) {
            return
        }
        val key = vehicleKeys[vehicleKeyId(beacon.routeId, beacon.vehicleId)]
            ?: return
        // Verify the beacon against the server-adjusted reception time;
        // null means it didn't verify, otherwise it's the minute offset it
        // verified under.
        val nowMs = pkt.seenAtMs + ServerClock.offsetMs
        val signedMinute = VehicleBeaconPacket.verify(key, pkt.bytes, nowMs)
        if (signedMinute == null) return
        noteMinuteOffset(signedMinute)

        // ACK match for the in-flight Payment.
        val flying = inFlight
        // The in-flight expectation never expires, so a match here relies only on the ACK; the
        // confirm runs in a coroutine and re-checks inFlight, so a duplicate beacon confirms at
        // most once.
        if (flying != null && flying.expectation.matches(beacon, nowMs)) {
            viewModelScope.launch { onPaymentConfirmed(flying) }
        }

        // Late-ACK match — see LateAckWindow. Active only while the
        // late-ack window is armed.
        val lateRow = lateAck.onBeacon(beacon, System.currentTimeMillis())
        if (lateRow != null) viewModelScope.launch { onLateAck(lateRow) }

        // Weak-signal floor: beacons below -75 dBm aren't listed.
        if (pkt.rssi < Constants.BEACON_RSSI_THRESHOLD) return

        val newEntry = DiscoveredVehicle(
            vehicleId = beacon.vehicleId,
            routeId = beacon.routeId,
            fare = beacon.fare,
            rssi = pkt.rssi,
            lastSeenAtMs = pkt.seenAtMs
        )
        _state.update { current ->
            val updated = current.vehicles.toMutableMap()
            updated[newEntry.vehicleId] = newEntry
            current.copy(vehicles = updated.toMap())
        }
    }

    /**
     * Tracks the minute offset a beacon verified under. 0 means the phone is
     * on the signer's clock; after five consecutive drifting beacons, hint
     * the user to set the clock.
     */
    private fun noteMinuteOffset(offset: Int) {
        // Any beacon on the signer's minute resets the streak, so only five drifting beacons in a
        // row trigger the hint.
        if (offset == 0) { driftStreak = 0; return }
        if (++driftStreak >= Constants.CLOCK_DRIFT_BEACON_STREAK) {
            driftStreak = 0
            flashClockHint()
        }
    }

    private fun flashClockHint() {
        val now = System.currentTimeMillis()
        // Hints are rate-limited to one per 60 s, shared by the start-up check and the beacon
        // streak.
        if (now - lastClockHintAtMs < 60_000L) return
        lastClockHintAtMs = now
        flashError("وقت هاتفك غير صحيح — اضبط الساعة من الإعدادات لتتمكن من الدفع")
    }

    private var driftStreak = 0
    private var lastClockHintAtMs = 0L
    private var disposed = false

    internal fun onScannerEvent(e: BleScannerEvent) {
        when (e) {
            is BleScannerEvent.Scanning -> _state.update { it.copy(scanning = e.on) }
            is BleScannerEvent.Adapter -> {
                // Flip the Bluetooth pill immediately — when it goes off, drop
                // the discovery list too and show the Bluetooth-off message;
                // when it comes back, clear the error.
                _state.update {
                    it.copy(
                        bluetoothOn = e.on,
                        vehicles = if (e.on) it.vehicles else emptyMap(),
                        error = if (e.on) null else "البلوتوث مغلق — افتحه للمتابعة"
                    )
                }
                if (!e.on) {
                    // A bus won't hear payment broadcasts with the radio off —
                    // end the in-flight payment as a failure.
                    inFlight?.let { flying -> viewModelScope.launch { onPaymentFailed(flying) } }
                }
            }
            is BleScannerEvent.Error -> _state.update { it.copy(error = "Scan error: ${e.message}") }
        }
    }

    /** Drops vehicles whose `lastSeenAtMs` is more than 5 s old. */
    private fun evictStaleVehicles() {
        val current = _state.value
        if (current.vehicles.isEmpty()) return
        val now = System.currentTimeMillis()
        val retained = current.vehicles.filterValues {
            // The boundary is inclusive: a vehicle last seen exactly 5,000 ms ago is kept for one
            // more sweep.
            now - it.lastSeenAtMs <= Constants.BEACON_STALE_TIMEOUT_MS
        }
        if (retained.size != current.vehicles.size) {
            _state.update { it.copy(vehicles = retained) }
        }
    }

    private fun flashError(msg: String) {
        flashErrorJob?.cancel()
        _state.update { it.copy(flashMessage = msg) }
        flashErrorJob = viewModelScope.launch {
            delay(2_500)
            // Only clears its own message; a newer flash cancelled this job anyway, but the check
            // also protects against a message set elsewhere.
            if (_state.value.flashMessage == msg) _state.update { it.copy(flashMessage = null) }
        }
    }

    private fun scanErrorMessage(t: Throwable): String {
        val msg = t.message.orEmpty()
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

    private fun cancelAllTimers() {
        evictJob?.cancel(); evictJob = null
        timeoutJob?.cancel(); timeoutJob = null
        rotationJob?.cancel(); rotationJob = null
        flashErrorJob?.cancel(); flashErrorJob = null
        lateAckJob?.cancel(); lateAckJob = null
    }

    override fun onCleared() {
        super.onCleared()
        // Set first so any startSession racing with teardown is a no-op.
        disposed = true
        cancelAllTimers()
        historyJob?.cancel(); historyJob = null
        balanceJob?.cancel(); balanceJob = null
        routesJob?.cancel(); routesJob = null
        keysJob?.cancel(); keysJob = null
        faresJob?.cancel(); faresJob = null
        scanner.dispose()
        // Launched in viewModelScope right after it has been cancelled by onCleared, so it may not
        // run before dispose.
        viewModelScope.launch { advertiser.stop() }
        advertiser.dispose()
    }

    /**
     * Bundles one in-flight Payment + its expected ACK + rebroadcast bytes.
     * Kept internal; the UI never reads it.
     */
    internal class PaymentInFlight(
        val rowId: Long,
        val vehicle: DiscoveredVehicle,
        val expectedAck: ByteArray,
        val paymentBytes: ByteArray
    ) {
        // Never expires while in flight; [armLateAck] copies it with a real
        // expiry for the late-ack window.
        val expectation = AckExpectation(
            rowId = rowId,
            routeId = vehicle.routeId,
            vehicleId = vehicle.vehicleId,
            expectedAck = expectedAck,
            expiresAtMs = Long.MAX_VALUE
        )
    }
}

internal fun PassengerPaymentEntity.toUi(): HistoryEntry {
    val historyStatus = when {
        // A sync rejection outranks any stored status.
        syncRejectedReason != null -> HistoryStatus.Rejected
        status == "confirmed" -> HistoryStatus.Confirmed
        // An unfinished Paying record is no confirmed fare: it is shown as Failed.
        status == "committed" -> HistoryStatus.Failed
        else -> HistoryStatus.Failed
    }
    return HistoryEntry(
        timestampMs = timestampMs,
        amount = amount,
        routeId = routeId,
        vehicleId = vehicleId,
        status = historyStatus,
        rejectionReason = syncRejectedReason,
        pendingSync = historyStatus == HistoryStatus.Confirmed && syncedAt == null,
    )
}
