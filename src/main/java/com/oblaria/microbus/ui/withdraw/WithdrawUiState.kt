package com.oblaria.microbus.ui.withdraw

import com.oblaria.microbus.net.WithdrawalRequest
import com.oblaria.microbus.trip.DriverWithdrawalEntity

/** UI state for the withdrawal screen. */
data class WithdrawUiState(
    val pending: WithdrawalRequest? = null,
    val lastDecision: WithdrawalRequest? = null,
    val claimableTotal: Int = 0,
    val claimableCount: Int = 0,
    val unsentCount: Int = 0,
    val unsentAmount: Int = 0,
    /** The claimable balance has been fetched at least once. */
    val loaded: Boolean = false,
    val action: WithdrawAction = WithdrawAction.Idle,
    val message: String? = null,
)

/** The request or cancel call in flight, if any. */
enum class WithdrawAction {
    Idle,
    Submitting,
    Cancelling,
}

/**
 * Copies a stored withdrawal row field by field into the net package's request type, so that
 * pending and lastDecision can hold a row from either source.
 */
fun DriverWithdrawalEntity.toRequest() = WithdrawalRequest(
    id = id,
    busId = busId,
    totalAmount = totalAmount,
    fareCount = fareCount,
    status = status,
    requestedAt = requestedAt,
    decidedAt = decidedAt,
    decidedBy = decidedBy,
    decisionNote = decisionNote,
)
