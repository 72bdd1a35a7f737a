package com.oblaria.microbus.repo

import com.oblaria.microbus.net.WithdrawalRequest

/**
 * Result of asking the backend for a fresh withdrawal. Distinct cases instead
 * of an HTTP code so the UI can tell them apart.
 */
sealed class WithdrawOutcome {
    /** Backend took the request. The new withdrawal is now in the local cache. */
    data class Created(val withdrawal: WithdrawalRequest) : WithdrawOutcome()

    /** 409 — the bus already has a pending row. Local cache has been refreshed. */
    data object AlreadyPending : WithdrawOutcome()

    /** 400 noFaresToWithdraw — driver has no eligible fares. */
    data object NoFares : WithdrawOutcome()

    /** 429 — the backend throttled the request. */
    data object Throttled : WithdrawOutcome()

    /** Network unreachable — the driver should retry once connectivity returns. */
    data object Offline : WithdrawOutcome()

    /** 5xx or any other refusal from the backend, carrying its HTTP status. */
    data class Failed(val httpStatus: Int) : WithdrawOutcome()
}
