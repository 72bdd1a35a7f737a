package com.oblaria.microbus.ui.driver

import android.app.Application
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblaria.microbus.ble.BlePermissions
import com.oblaria.microbus.ble.DriverBleSession
import com.oblaria.microbus.ble.DriverTripService
import com.oblaria.microbus.core.walletIdToPhoneLast4
import com.oblaria.microbus.feedback.Feedback
import com.oblaria.microbus.repo.DriverRepository
import com.oblaria.microbus.repo.SyncEngine
import com.oblaria.microbus.repo.WithdrawalRepository
import com.oblaria.microbus.session.Session
import com.oblaria.microbus.trip.TripRepository
import com.oblaria.microbus.trip.walletHexToBytes
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update

/**
 * Owns the Driver screen logic: trip lifecycle + BLE advertise/scan state.
 *
 * Lifecycle:
 *   1. driverRepo.observeConfig(vehicleId) starts in init → drives _state.configured
 *   2. App screen calls onScreenStart(): re-attach to active trip if one exists
 *   3. startTrip() / endTrip() managed by trip UI buttons
 *   4. On screen leave: BLE keeps running via foreground DriverTripService
 *   5. On trip end: stopBle()
 *
 * BLE lives in [DriverTripService], a foreground service started for the trip. This
 * ViewModel only starts/stops the service and renders the shared [DriverBleSession] StateFlow.
 */
class DriverViewModel(app: Application) : AndroidViewModel(app) {

  private val tag = "Driver"

  private val tripRepo = TripRepository.get(app.applicationContext)
  private val driverRepo = DriverRepository.get(app.applicationContext)

  /** Vehicle id from Session; must be non-null when the screen is created. */
  val vehicleId: Int = checkNotNull(Session.info.busId) { "DriverViewModel created without a busId in Session" }

  private val _state = MutableStateFlow(DriverUiState(busId = vehicleId))
  val state: StateFlow<DriverUiState> = _state.asStateFlow()

  // Tracks whether trip config has arrived (null = not yet received).
  @Volatile private var routeId: Int? = null
  @Volatile private var fareAmount: Int? = null
  @Volatile private var busKey: ByteArray? = null

  private var tripPaymentsJob: Job? = null
  private var configJob: Job? = null
  private var withdrawalJob: Job? = null
  private var bleStateJob: Job? = null
  private var startTripJob: Job? = null

  // True once onCleared() has fired — gates any post-cleared BLE work.
  private var disposed = false

  init {
    // Request a sync on entry.
    SyncEngine.requestSync()
    // Observe driver config together with the session's bus key.
    configJob = viewModelScope.launch {
      combine(
        driverRepo.observeConfig(vehicleId),
        snapshotFlow { Session.info.busKey },
      ) { cfg, key -> Triple(cfg.routeId, cfg.fareAmount, key) }
        .collect { (rid, fare, key) ->
          routeId = rid
          fareAmount = fare
          busKey = key
          // All three values must be present before a trip may start; startTrip() re-checks the
          // same fields rather than trusting this flag.
          val configured = rid != null && fare != null && key != null
          // While the fare is still missing the UI shows 0, not a stale fare.
          _state.update { it.copy(configured = configured, fare = fare ?: 0, routeId = rid) }
          // Push the config into the shared session so the foreground service can advertise.
          pushConfigToSession()
        }
    }
    // Observe the latest unacknowledged withdrawal decision for this bus and give
    // feedback when a new one arrives.
    withdrawalJob = viewModelScope.launch {
      WithdrawalRepository.get(app.applicationContext)
        .observeUnacknowledgedDecision(vehicleId)
        .collect { decision ->
          val previous = _state.value.withdrawalDecision
          // Any other status, including null, is stored as null, so a later approved or rejected
          // decision counts as new again and fires feedback.
          val incoming = decision?.status.takeIf { it == "approved" || it == "rejected" }
          _state.update { it.copy(withdrawalDecision = incoming) }
          // Only fire feedback when a *new* decision lands (previous was null and incoming
          // is non-null).
          if (previous == null && incoming != null) {
            if (incoming == "approved") {
              Feedback.success(app)
            } else {
              Feedback.failure(app)
            }
          }
        }
    }
  }

  /** Requests a config sync. */
  fun requestConfigSync() {
    SyncEngine.requestSync()
  }

  /**
   * Called by the UI on screen entry. Re-attaches to the open trip, if any, and starts
   * the foreground BLE service.
   */
  fun onScreenStart() {
    viewModelScope.launch {
      val active = tripRepo.activeTrip()
      // With no open trip the service is not started and the screen stays in the idle state.
      if (active != null) {
        _state.update {
          it.copy(
            activeTrip = ActiveTrip(active.id, active.dayNumber, active.startedAtMs),
          )
        }
        observeActiveTripPayments(active.id)
        // Calls startBle() after activeTrip is set, because startBle() reads the trip id from
        // state.
        startBle() // re-push config into the session + ensure service running
      }
    }
  }

  /** No-op: BLE lives in [DriverTripService] and persists across backgrounding. */
  fun onScreenLeave() = Unit

  private fun observeActiveTripPayments(tripId: Long) {
    // Cancelling first keeps a single collector, so rows from an earlier trip cannot overwrite the
    // current list.
    tripPaymentsJob?.cancel()
    tripPaymentsJob = viewModelScope.launch {
      tripRepo.observeTripPayments(tripId).collect { rows ->
        val entries = rows
          // Hide rejected rows from the driver's UI.
          .filter { it.syncRejectedReason == null }
          .map { p ->
            TransactionEntry(
              id = p.id,
              timestampMs = p.timestampMs,
              fare = p.fare,
              synced = p.syncedAt != null,
              // Fall back to decoding the hex walletId when the phone digits are missing.
              phoneLast4 = p.phoneLast4
                ?: walletIdToPhoneLast4(walletHexToBytes(p.walletHex)),
              sealed = p.phoneLast4 == null,
            )
          }
          .sortedByDescending { it.timestampMs }
        _state.update {
          it.copy(
            transactions = entries,
            paymentCount = entries.size,
          )
        }
      }
    }
  }

  fun startTrip() {
    if (disposed) return
    // Prevents a second trip from being opened while one is already shown as active, or while
    // an earlier tap is still creating it.
    if (_state.value.activeTrip != null || startTripJob?.isActive == true) return
    // Copied into a local so the launched coroutine uses the value read here, even if the config
    // flow changes the field before the trip is created.
    val routeId = this.routeId ?: return
    if (fareAmount == null || busKey == null) return

    startTripJob = viewModelScope.launch {
      val trip = tripRepo.startTrip(routeId = routeId, vehicleId = vehicleId)
      // Fresh trip: sweep the BLE dedup cache.
      DriverBleSession.sweepDedup()
      _state.update {
        it.copy(
          activeTrip = ActiveTrip(trip.id, trip.dayNumber, trip.startedAtMs),
          errorMessage = null,
          transactions = emptyList(),
          paymentCount = 0,
        )
      }
      observeActiveTripPayments(trip.id)
      startBle()
    }
  }

  fun endTrip() {
    val active = _state.value.activeTrip ?: return
    viewModelScope.launch {
      // BLE is stopped before the trip is closed, so the service is already stopping when the
      // repository marks the trip ended.
      stopBle()
      tripRepo.endTrip(active.id)
      // Cancelled after endTrip so a last payment update can still land; the state reset below
      // then clears whatever it wrote.
      tripPaymentsJob?.cancel(); tripPaymentsJob = null
      _state.update {
        it.copy(
          activeTrip = null, transactions = emptyList(), paymentCount = 0,
          // pendingAcks is already cleared by stopBle(); reset here as well.
          pendingAcks = emptyList(),
        )
      }
      // Sync the ended trip.
      SyncEngine.requestSync()
    }
  }

  fun retry() {
    // Nothing to retry without an active trip.
    if (_state.value.activeTrip == null) return
    _state.update { it.copy(errorMessage = null) }
    // Cleared first so a stale message does not stay on screen while the session retries.
    DriverBleSession.retry(getApplication())
  }

  // ---------- BLE wiring ----------

  private fun startBle() {
    // Refuse to spin up BLE if onCleared has already fired (can happen if a coroutine
    // races with screen-leave).
    if (disposed) return
    // startBle() needs a trip id for the service, so it does nothing until activeTrip has been
    // set.
    val tripId = _state.value.activeTrip?.id ?: return

    // Refuse to start BLE if any permission is missing; surface a simple error.
    if (!BlePermissions.allGranted(getApplication())) {
      _state.update { it.copy(errorMessage = "هناك صلاحية ناقصة. حاول مرة أخرى.") }
      return
    }
    // Clears an earlier permission error once every permission is granted.
    _state.update { it.copy(errorMessage = null) }

    // Refresh the shared session with the latest config + start the foreground service.
    // This ViewModel observes DriverBleSession.state to render the UI.
    pushConfigToSession()
    DriverTripService.start(getApplication(), tripId)

    // Called on each start, but observeBleState() returns early when the mirror is already
    // running.
    observeBleState()
  }

  private fun stopBle() {
    DriverTripService.stop(getApplication())
    // Reflect the stopped service in the UI immediately and drop the pending ack rows.
    _state.update {
      // These fields are also written by the mirroring collector, so a later session emission can
      // overwrite them.
      it.copy(isAdvertising = false, isScanning = false, pendingAcks = emptyList())
    }
  }

  /**
   * Mirrors the shared [DriverBleSession] state into the [_state] StateFlow rendered by the
   * Compose UI. Starts only once.
   */
  private fun observeBleState() {
    // A single collector is kept for the whole ViewModel lifetime; it is not restarted after
    // endTrip.
    if (bleStateJob != null) return
    bleStateJob = viewModelScope.launch {
      DriverBleSession.state.collect { ble ->
        _state.update {
          it.copy(
            isAdvertising = ble.isAdvertising,
            isScanning = ble.isScanning,
            bluetoothOn = ble.bluetoothOn,
            pendingAcks = ble.pendingAcks,
            errorMessage = ble.errorMessage ?: it.errorMessage,
          )
        }
      }
    }
  }

  /** Re-push the latest config into the shared session so the service can advertise. */
  private fun pushConfigToSession() {
    DriverBleSession.configure(
      vehicleId = vehicleId,
      routeId = routeId,
      fareAmount = fareAmount,
      busKey = busKey,
    )
  }

  override fun onCleared() {
    super.onCleared()
    // Set before the jobs are cancelled so startTrip() and startBle() calls that arrive afterwards
    // return without starting BLE.
    disposed = true
    tripPaymentsJob?.cancel()
    configJob?.cancel()
    withdrawalJob?.cancel()
    bleStateJob?.cancel()
    // Intentionally NOT calling stopBle() — the DriverTripService owns BLE and keeps
    // running until the trip is ended.
  }

}
