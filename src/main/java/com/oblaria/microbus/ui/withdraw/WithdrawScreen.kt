/*
 * Draws the driver's withdrawal screen from WithdrawViewModel's state flow and sends the sync,
 * request, cancel and dismiss taps back to it. From top to bottom it shows any unacknowledged
 * decision, any message, the claimable balance, and then either the pending request with its
 * cancel button or the request button. A request first passes through a confirm dialog whose open
 * flag lives in composition state, not in the ViewModel. WithdrawAction in the state drives the
 * loading look of the request and cancel buttons. DecisionCard draws only for the statuses
 * "approved" and "rejected".
 */
package com.oblaria.microbus.ui.withdraw

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.oblaria.microbus.core.S
import com.oblaria.microbus.core.formatSyp
import com.oblaria.microbus.net.WithdrawalRequest
import com.oblaria.microbus.ui.theme.AppBackground
import com.oblaria.microbus.ui.theme.AppCard
import com.oblaria.microbus.ui.theme.AppColors
import com.oblaria.microbus.ui.theme.AppTopBar
import com.oblaria.microbus.ui.theme.MoneyText
import com.oblaria.microbus.ui.theme.NumberText
import com.oblaria.microbus.ui.theme.PrimaryButton
import com.oblaria.microbus.ui.theme.Radii
import com.oblaria.microbus.ui.theme.StatusBarIcons

/** The driver's withdrawal screen: claimable balance, the pending request and the last decision. */
@Composable
fun WithdrawScreen(onBack: () -> Unit) {
    // viewModel() ties the ViewModel to the nearest store owner, so its state outlives
    // recomposition, while `confirm` below is plain remembered state.
    val vm: WithdrawViewModel = viewModel()
    val state by vm.state.collectAsState()
    var confirm by remember { mutableStateOf(false) }

    StatusBarIcons(darkIcons = false)
    AppBackground {
        Column(Modifier.fillMaxSize()) {
            AppTopBar(
                title = S.withdrawTitle,
                onBack = onBack,
                actions = {
                    TextButton(onClick = vm::syncNow) {
                        Text(S.syncNow, color = Color.White, fontWeight = FontWeight.Bold)
                    }
                },
            )
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
            ) {
                // The decision card sits above everything and stays until the driver dismisses it
                // through the ViewModel.
                state.lastDecision?.let { DecisionCard(it, onDismiss = vm::dismissDecision) }
                state.message?.let {
                    Text(
                        it,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 12.dp)
                            .background(AppColors.UmberLight.copy(alpha = 0.08f), RoundedCornerShape(Radii.field))
                            .padding(14.dp),
                        color = AppColors.UmberLight,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                ClaimableCard(state)
                Spacer(Modifier.height(16.dp))
                // `state` is read through a delegate, so `state.pending` cannot be smart-cast; the
                // local copy also keeps the check and the use on one snapshot.
                val pending = state.pending
                if (pending != null) {
                    // While a request is pending, the request button is not composed, so this
                    // screen offers no way to file a second request.
                    PendingCard(pending, cancelling = state.action == WithdrawAction.Cancelling, onCancel = vm::cancelWithdrawal)
                } else {
                    // The "nothing to withdraw" copy waits for `loaded`, since before the first
                    // fetch claimableTotal holds its default of 0.
                    if (state.loaded && state.claimableTotal == 0) {
                        Text(S.withdrawNothing, color = AppColors.Charcoal, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        Text(S.withdrawNothingHint, color = AppColors.Charcoal.copy(alpha = 0.7f), fontSize = 15.sp)
                    } else {
                        Text(S.withdrawHowHint, color = AppColors.Charcoal.copy(alpha = 0.7f), fontSize = 15.sp)
                    }
                    Spacer(Modifier.height(12.dp))
                    // The button stays disabled at a total of 0, and it shows loading while the
                    // state says Submitting.
                    PrimaryButton(
                        label = S.withdrawRequestBtn,
                        onClick = { confirm = true },
                        enabled = state.claimableTotal > 0,
                        loading = state.action == WithdrawAction.Submitting,
                    )
                }
            }
        }
    }

    // Composed after the screen's column, so the dialog draws over it. Confirming closes the
    // dialog before calling requestWithdrawal, which takes no amount.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            containerColor = AppColors.White,
            shape = RoundedCornerShape(Radii.card),
            confirmButton = {
                PrimaryButton(
                    S.withdrawRequestBtn,
                    onClick = {
                        confirm = false
                        vm.requestWithdrawal()
                    },
                )
            },
            dismissButton = {
                TextButton(onClick = { confirm = false }) {
                    Text(S.cancel, color = AppColors.GreenDark, fontWeight = FontWeight.Bold)
                }
            },
            title = { Text(S.withdrawConfirmTitle(formatSyp(state.claimableTotal))) },
            text = { Text(S.withdrawConfirmHint, fontSize = 16.sp, color = AppColors.Charcoal.copy(alpha = 0.8f)) },
        )
    }
}

/**
 * Until `loaded`, a spinner replaces the total, but the count row still shows claimableCount,
 * which is 0 by default.
 */
@Composable
private fun ClaimableCard(state: WithdrawUiState) {
    AppCard {
        Column(Modifier.padding(16.dp)) {
            Text(S.withdrawTotalClaimable, color = AppColors.Charcoal.copy(alpha = 0.7f), fontSize = 15.sp)
            if (state.loaded) {
                MoneyText(state.claimableTotal, color = AppColors.GreenDark, fontSize = 32.sp)
            } else {
                CircularProgressIndicator(Modifier.padding(vertical = 8.dp).size(28.dp), color = AppColors.GreenDark)
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(S.withdrawCount, color = AppColors.Charcoal.copy(alpha = 0.7f), fontSize = 15.sp)
                Spacer(Modifier.weight(1f))
                NumberText(state.claimableCount, color = AppColors.Charcoal, fontSize = 17.sp)
            }
            // The unsent line appears only when unsentCount is above 0, so a nonzero unsentAmount
            // with a count of 0 is never shown.
            if (state.unsentCount > 0) {
                Spacer(Modifier.height(8.dp))
                Text(
                    S.unsentFaresLine(state.unsentCount, formatSyp(state.unsentAmount)),
                    color = AppColors.GoldDark,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Shows the pending request's amount and fare count; the cancel button shows loading while the
 * state says Cancelling, and the ViewModel handles repeated taps.
 */
@Composable
private fun PendingCard(w: WithdrawalRequest, cancelling: Boolean, onCancel: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(AppColors.GoldLight, RoundedCornerShape(Radii.card))
            .border(1.dp, AppColors.GoldDark.copy(alpha = 0.4f), RoundedCornerShape(Radii.card))
            .padding(16.dp),
    ) {
        Text(S.withdrawPendingTitle, color = AppColors.GoldDark, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        MoneyText(w.totalAmount, color = AppColors.Charcoal, fontSize = 22.sp)
        Text(S.withdrawalCount(w.fareCount), color = AppColors.Charcoal.copy(alpha = 0.7f), fontSize = 15.sp)
        Spacer(Modifier.height(8.dp))
        Text(S.withdrawPendingHint, color = AppColors.Charcoal.copy(alpha = 0.8f), fontSize = 15.sp)
        Spacer(Modifier.height(12.dp))
        PrimaryButton(
            label = S.withdrawCancelBtn,
            onClick = onCancel,
            loading = cancelling,
            height = 52.dp,
            color = AppColors.UmberLight,
            fontSize = 17.sp,
        )
    }
}

@Composable
private fun DecisionCard(w: WithdrawalRequest, onDismiss: () -> Unit) {
    // For any status other than the two known ones, the composable returns early and draws
    // nothing, so the dismiss button is also absent.
    val (title, hint, color) = when (w.status) {
        "approved" -> Triple(S.withdrawApprovedTitle, S.withdrawApprovedHint, AppColors.ForestLight)
        "rejected" -> Triple(S.withdrawRejectedTitle, S.withdrawRejectedHint(w.decisionNote), AppColors.UmberLight)
        else -> return
    }
    // One color carries the meaning: it tints the title and button, fills the background at 10%
    // alpha and draws the border at 35%.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .background(color.copy(alpha = 0.10f), RoundedCornerShape(Radii.card))
            .border(1.dp, color.copy(alpha = 0.35f), RoundedCornerShape(Radii.card))
            .padding(16.dp),
    ) {
        Text(title, color = color, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        MoneyText(w.totalAmount, color = AppColors.Charcoal, fontSize = 20.sp)
        Spacer(Modifier.height(4.dp))
        Text(hint, color = AppColors.Charcoal.copy(alpha = 0.8f), fontSize = 15.sp)
        Spacer(Modifier.height(12.dp))
        // Dismissing goes through the ViewModel, which clears lastDecision and so removes this
        // card.
        PrimaryButton(
            label = S.withdrawDismiss,
            onClick = onDismiss,
            height = 52.dp,
            color = color,
            fontSize = 17.sp,
        )
    }
}
