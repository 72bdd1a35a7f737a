/*
 * Merges several repository flows for the session's bus into one WithdrawUiState stream and runs
 * the request, cancel and dismiss actions against it. At construction it combines claimable
 * balance, pending request, unacknowledged decision and unsent fares. Each emission overwrites
 * those fields in _state but leaves action and message alone. Actions set action to a busy value
 * before launching a coroutine, then set it back to Idle with an outcome message once the
 * repository call returns. Successful changes are followed by a sync request so the combined flows
 * can pick up server state.
 */
package com.oblaria.microbus.ui.withdraw

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblaria.microbus.net.NetResult
import com.oblaria.microbus.repo.DriverRepository
import com.oblaria.microbus.repo.SyncEngine
import com.oblaria.microbus.repo.WithdrawOutcome
import com.oblaria.microbus.repo.WithdrawalRepository
import com.oblaria.microbus.session.Session
import com.oblaria.microbus.trip.DriverWithdrawalEntity
import com.oblaria.microbus.trip.UnsentSummary
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the driver's withdrawal screen for the microbus in session.
 *
 * Combines the driver's claimable balance ([DriverRepository.observeClaimable]),
 * the pending request ([WithdrawalRepository.observePending]), the latest
 * unacknowledged decision and the unsent fares into [WithdrawUiState].
 * Requesting and cancelling go through [WithdrawalRepository] and then ask
 * SyncEngine for a sync.
 */
class WithdrawViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Holds one combined emission so the collector can copy all four sources into the UI state in
     * a single update.
     */
    private data class Snapshot(
        val claimable: DriverRepository.Claimable,
        val pending: DriverWithdrawalEntity?,
        val decision: DriverWithdrawalEntity?,
        val unsent: UnsentSummary,
    )

    private val tag = "WithdrawVM"
    /**
     * Construction throws IllegalStateException when the session has no bus id, so this screen can
     * only be built after a bus is set in Session.
     */
    private val busId: Int = Session.info.busId
        ?: error("WithdrawViewModel requires busId in Session")
    /**
     * May be null, and then the unsent fields come from a fixed zero summary instead of the
     * repository.
     */
    private val phone: String? = Session.info.phone

    private val withdrawals = WithdrawalRepository.get(app.applicationContext)
    private val driverRepo = DriverRepository.get(app.applicationContext)

    private val _state = MutableStateFlow(WithdrawUiState())
    val state: StateFlow<WithdrawUiState> = _state.asStateFlow()

    init {
        val unsent = phone?.let { driverRepo.observeUnsent(busId, it) } ?: run {
            // No phone in session: fall back to an empty unsent summary.
            Log.w(tag, "no phone in session — unsent fares unavailable")
            // combine emits only after every source has emitted once, so this single value lets
            // the other three sources reach the state.
            flowOf(UnsentSummary(0, 0))
        }
        viewModelScope.launch {
            combine(
                driverRepo.observeClaimable(busId),
                withdrawals.observePending(busId),
                withdrawals.observeUnacknowledgedDecision(busId),
                unsent,
            ) { claimable, pending, decision, unsentSummary ->
                Snapshot(claimable, pending, decision, unsentSummary ?: UnsentSummary(0, 0))
            }.collect { snap ->
                _state.update { cur ->
                    cur.copy(
                        pending = snap.pending?.toRequest(),
                        lastDecision = snap.decision?.toRequest(),
                        claimableTotal = snap.claimable.total,
                        claimableCount = snap.claimable.count,
                        unsentCount = snap.unsent.count,
                        unsentAmount = snap.unsent.amount,
                        loaded = cur.loaded || snap.claimable.loaded,
                    )
                }
            }
        }
        // Pull fresh state on open.
        SyncEngine.requestSync()
    }

    /** Clears the current message and asks SyncEngine for a sync. */
    fun syncNow() {
        _state.update { it.copy(message = null) }
        SyncEngine.requestSync()
    }

    fun requestWithdrawal() {
        // Together these guards allow one request at a time: a tap while submitting or cancelling,
        // or while a request is pending, does nothing.
        if (_state.value.action != WithdrawAction.Idle) return
        if (_state.value.pending != null) return
        _state.update { it.copy(action = WithdrawAction.Submitting, message = null) }
        viewModelScope.launch {
            val msg = when (val outcome = withdrawals.requestNew(busId)) {
                is WithdrawOutcome.Created -> {
                    SyncEngine.requestSync() // reconcile with the server
                    null
                }
                // AlreadyPending shows no message and requests no sync, unlike Created.
                WithdrawOutcome.AlreadyPending -> null
                WithdrawOutcome.Throttled -> "حاول مرة أخرى"
                WithdrawOutcome.NoFares -> "لا توجد دفعات قابلة للسحب"
                is WithdrawOutcome.Failed ->
                    "حاول مرة أخرى".also { Log.w(tag, "withdrawal request failed: ${outcome.httpStatus}") }
                WithdrawOutcome.Offline ->
                    "يتطلب هذا الإجراء اتصالاً بالإنترنت. تأكد من اتصالك وحاول مرة أخرى."
            }
            // Every outcome returns action to Idle, so the next request or cancel is allowed
            // again.
            _state.update { it.copy(action = WithdrawAction.Idle, message = msg) }
        }
    }

    fun cancelWithdrawal() {
        // Cancelling needs the pending request's id, so with none the call returns before touching
        // state.
        val pending = _state.value.pending ?: return
        if (_state.value.action != WithdrawAction.Idle) return
        _state.update { it.copy(action = WithdrawAction.Cancelling, message = null) }
        viewModelScope.launch {
            when (val r = withdrawals.cancel(pending.id)) {
                is NetResult.Ok -> {
                    _state.update { it.copy(action = WithdrawAction.Idle) }
                    SyncEngine.requestSync()
                }
                is NetResult.NetworkError -> _state.update {
                    it.copy(
                        action = WithdrawAction.Idle,
                        message = "يتطلب هذا الإجراء اتصالاً بالإنترنت. تأكد من اتصالك وحاول مرة أخرى.",
                    )
                }
                is NetResult.ServerError -> {
                    Log.w(tag, "cancel failed: ${r.httpStatus}")
                    _state.update {
                        it.copy(
                            action = WithdrawAction.Idle,
                            message = if (r.httpStatus == 409) null else "حاول مرة أخرى", // no message on 409
                        )
                    }
                    // Every server error, 409 included, requests a sync, while a network error
                    // only shows the offline message.
                    SyncEngine.requestSync()
                }
            }
        }
    }

    /** Acknowledges the latest decision so it is no longer shown. */
    fun dismissDecision() {
        val decision = _state.value.lastDecision ?: return
        // State is not changed here, so lastDecision stays on screen until the combined flow emits
        // again.
        viewModelScope.launch { withdrawals.acknowledgeDecision(decision.id) }
    }
}
