/*
 * Builds the driver's main Compose screen from two flows: DriverViewModel's UI state and the
 * repository's claimable balance for the view model's vehicle. The screen reacts to both by
 * redrawing the header, the alert banners, the trip card and the bottom start or end button.
 * Button taps and banner taps go back to the view model or to the caller's navigation callbacks.
 * The view model is told when the screen enters and leaves composition. Two local flags control
 * the end-trip and exit dialogs. A single collapsing-header state is shared by the header
 * modifiers, the lazy list and the column's nested scroll.
 */
package com.oblaria.microbus.ui.driver

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.HourglassTop
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.oblaria.microbus.core.S
import com.oblaria.microbus.repo.DriverRepository
import com.oblaria.microbus.ui.theme.AppBackground
import com.oblaria.microbus.ui.theme.AppCard
import com.oblaria.microbus.ui.theme.AppColors
import com.oblaria.microbus.ui.theme.AppDivider
import com.oblaria.microbus.ui.theme.AppTopBar
import com.oblaria.microbus.ui.theme.BluetoothOffBanner
import com.oblaria.microbus.ui.theme.ErrorCard
import com.oblaria.microbus.ui.theme.ExitConfirmDialog
import com.oblaria.microbus.ui.theme.MoneyText
import com.oblaria.microbus.ui.theme.NumberText
import com.oblaria.microbus.ui.theme.PrimaryButton
import com.oblaria.microbus.ui.theme.Radii
import com.oblaria.microbus.ui.theme.ResetCollapsingHeaderOn
import com.oblaria.microbus.ui.theme.Sizes
import com.oblaria.microbus.ui.theme.SnapCollapsingHeader
import com.oblaria.microbus.ui.theme.StatusBarIcons
import com.oblaria.microbus.ui.theme.collapsible
import com.oblaria.microbus.ui.theme.rememberCollapsingHeaderState
import com.oblaria.microbus.ui.theme.revealOnCollapse
import com.oblaria.microbus.ui.theme.scaleWithCollapse
import com.oblaria.microbus.ui.trip.formatHm

/**
 * The driver's dashboard: bus, route and fare in a collapsing header, the open trip with its
 * payments, the claimable balance, and the start / end trip button.
 */
@Composable
fun DriverScreen(onOpenSettings: () -> Unit, onOpenWithdrawals: () -> Unit) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so recomposition
    // and configuration changes reuse the same object and its state.
    val vm: DriverViewModel = viewModel()
    val state by vm.state.collectAsState()
    val ctx = LocalContext.current
    // remember has no key, so the flow is built once and vm.vehicleId is read only on first
    // composition. Until the flow first emits, the value is null, and the header shows 0 through
    // the elvis below.
    val claimable by remember { DriverRepository.get(ctx).observeClaimable(vm.vehicleId) }
        .collectAsState(initial = null)
    // Both dialog flags use plain remember, not rememberSaveable, so an open dialog is dropped
    // when the activity is recreated.
    var confirmEnd by remember { mutableStateOf(false) }
    var confirmExit by remember { mutableStateOf(false) }
    // A null activeTrip means no trip is running. That one check picks the bottom button, the
    // Bluetooth banner's severity and the exit dialog's wording.
    val trip = state.activeTrip

    // Keyed on vm, so onScreenStart runs when the screen enters composition, and onScreenLeave
    // runs when it leaves or if a different view model instance replaces this one.
    DisposableEffect(vm) {
        vm.onScreenStart()
        onDispose { vm.onScreenLeave() }
    }
    // System back never leaves directly. It only opens the exit dialog, and the app closes only
    // through that dialog's onExit.
    BackHandler { confirmExit = true }

    val header = rememberCollapsingHeaderState()
    val list = rememberLazyListState()
    SnapCollapsingHeader(header, list)
    // trip?.id is what this watches, so starting a new trip or ending one (id going to null)
    // counts as a change.
    ResetCollapsingHeaderOn(header, trip?.id)

    StatusBarIcons(darkIcons = false)
    AppBackground {
        // With nestedScroll on the parent, scroll deltas from the LazyColumn inside pass through
        // header.connection. That is how list scrolling drives header.progress.
        Column(Modifier.fillMaxSize().nestedScroll(header.connection)) {
            AppTopBar(
                title = S.driver,
                actions = {
                    TextButton(onClick = onOpenSettings) {
                        Text(S.settings, color = Color.White, fontWeight = FontWeight.Bold)
                    }
                },
            )
            // The progress lambda is passed through instead of the value, so header.progress is
            // read where the lambda is called, not while DriverHeader composes.
            DriverHeader(
                state,
                claimable = claimable?.total ?: 0,
                progress = { header.progress },
                onSync = vm::requestConfigSync,
                onOpenWithdrawals = onOpenWithdrawals,
            )
            // weight(1f) gives the list all height left between the header and the bottom button
            // column, so the button stays visible however long the trip gets.
            LazyColumn(
                state = list,
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(16.dp),
            ) {
                // All alerts sit in one keyed item, so they scroll as a block and keep their place
                // above the trip item.
                item(key = "alerts") {
                    Column {
                        if (!state.bluetoothOn) {
                            // The banner is passed critical = true only while a trip is running.
                            BluetoothOffBanner(
                                onOpenSettings = { ctx.openSystem(Settings.ACTION_BLUETOOTH_SETTINGS) },
                                critical = trip != null,
                            )
                        }
                        state.errorMessage?.let {
                            // Retry calls the view model, while the settings action opens the
                            // general system settings page, not the Bluetooth one.
                            ErrorCard(it, onRetry = vm::retry, onSettings = { ctx.openSystem(Settings.ACTION_SETTINGS) })
                        }
                        state.withdrawalDecision?.let { DecisionBanner(it, onOpenWithdrawals) }
                    }
                }
                // One item for the trip and all its payments, so every row is laid out together.
                item(key = "trip") { TripCard(state) }
            }
            Column(Modifier.padding(16.dp)) {
                // With no trip, the start button shows; with a trip, only the end button shows, so
                // both can never appear together.
                if (trip == null) {
                    // Until the fare config is synced, a hint explains why the start button below
                    // is disabled.
                    if (!state.configured) {
                        Text(
                            S.tripNeedsSyncHint,
                            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                            color = AppColors.Charcoal.copy(alpha = 0.7f),
                            fontSize = 15.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                    PrimaryButton(
                        label = S.startTrip,
                        onClick = vm::startTrip,
                        enabled = state.configured,
                        height = Sizes.buttonHero,
                        icon = Icons.Rounded.PlayArrow,
                        fontSize = 22.sp,
                    )
                } else {
                    // Ending is two steps: this button only raises confirmEnd, and the dialog's
                    // confirm action calls endTrip.
                    PrimaryButton(
                        label = S.endTrip,
                        onClick = { confirmEnd = true },
                        height = Sizes.buttonBig,
                        color = AppColors.UmberLight,
                    )
                }
            }
        }
    }

    // The dialog is composed after AppBackground, outside the main column. The confirm action
    // clears the flag before calling endTrip, so the dialog closes whatever that call does.
    if (confirmEnd) {
        AlertDialog(
            onDismissRequest = { confirmEnd = false },
            containerColor = AppColors.White,
            shape = RoundedCornerShape(Radii.card),
            confirmButton = {
                PrimaryButton(
                    S.confirmEndTrip,
                    onClick = {
                        confirmEnd = false
                        vm.endTrip()
                    },
                    color = AppColors.UmberLight,
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmEnd = false }) {
                    Text(S.keepTrip, color = AppColors.GreenDark, fontWeight = FontWeight.Bold)
                }
            },
            title = { Text(S.endTripConfirmTitle) },
            text = { Text(S.endTripConfirmHint, fontSize = 16.sp, color = AppColors.Charcoal.copy(alpha = 0.8f)) },
        )
    }
    // The body text changes when a trip is running. onExit finishes only when the context is an
    // Activity; with any other context the tap does nothing.
    if (confirmExit) {
        ExitConfirmDialog(
            onDismiss = { confirmExit = false },
            onExit = { (ctx as? Activity)?.finish() },
            body = if (trip != null) S.exitConfirmBodyDriverTrip else S.exitConfirmBody,
        )
    }
}

/**
 * FLAG_ACTIVITY_NEW_TASK lets startActivity work from a Context that may not be an Activity. The
 * action string is one of the Settings intent actions passed by the callers above.
 */
private fun Context.openSystem(action: String) {
    startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * Shows bus and route twice: as a full row that collapses, and as a one-line summary revealed on
 * collapse. The same progress lambda feeds every collapse modifier, so all of them move together.
 */
@Composable
private fun DriverHeader(
    state: DriverUiState,
    claimable: Int,
    progress: () -> Float,
    onSync: () -> Unit,
    onOpenWithdrawals: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(AppColors.GreenDark)
            .padding(horizontal = 20.dp, vertical = 12.dp),
    ) {
        Row(Modifier.fillMaxWidth().collapsible(progress)) {
            HeaderFact(S.busIdLabel, state.busId, Modifier.weight(1f))
            // routeId is nullable. With no route the bus fact fills the row alone, because it is
            // then the only weighted child.
            state.routeId?.let { HeaderFact(S.routeLabel, it, Modifier.weight(1f)) }
        }
        // Builds the compact summary. For bus 12 with route 7 it is the bus label, "12", " · ",
        // the route label and "7". With a null route, the elvis appends an empty string, leaving
        // only the bus part.
        Text(
            "${S.busIdLabel} ${state.busId}" + (state.routeId?.let { " · ${S.routeLabel} $it" } ?: ""),
            modifier = Modifier.revealOnCollapse(progress),
            color = Color.White.copy(alpha = 0.8f),
            fontSize = 14.sp,
        )
        Spacer(Modifier.height(8.dp))
        // An unconfigured bus shows a sync prompt instead of the fare, and its button calls
        // requestConfigSync.
        if (state.configured) {
            Column(Modifier.scaleWithCollapse(progress, 0.6f)) {
                Text(S.fareLabel, color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp)
                MoneyText(state.fare, color = Color.White, fontSize = 40.sp, currencyColor = AppColors.Gold)
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    S.fareNotSynced,
                    modifier = Modifier.weight(1f),
                    color = AppColors.GoldLight,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                TextButton(onClick = onSync) {
                    Text(S.syncNow, color = Color.White, fontWeight = FontWeight.Bold)
                }
            }
        }
        // The claimable balance row collapses with the header. It shows 0 until the repository
        // flow first emits.
        Row(
            Modifier.fillMaxWidth().collapsible(progress).padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(S.withdrawTotalClaimable, color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
                MoneyText(claimable, color = Color.White, fontSize = 20.sp, currencyColor = AppColors.Gold)
            }
            TextButton(onClick = onOpenWithdrawals) {
                Text(S.withdraw, color = AppColors.Gold, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun HeaderFact(label: String, value: Int, modifier: Modifier) {
    Column(modifier) {
        Text(label, color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
        NumberText(value, color = Color.White, fontSize = 22.sp)
    }
}

/**
 * Only the exact string "approved" counts as approved. Any other value, including unexpected or
 * differently cased ones, gets the rejected colour, icon and text.
 */
@Composable
private fun DecisionBanner(decision: String, onOpen: () -> Unit) {
    val approved = decision == "approved"
    val color = if (approved) AppColors.ForestLight else AppColors.UmberLight
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .background(color.copy(alpha = 0.10f), RoundedCornerShape(Radii.field))
            .clickable(onClick = onOpen)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(if (approved) Icons.Rounded.Check else Icons.Rounded.ErrorOutline, null, Modifier.size(24.dp), tint = color)
        Spacer(Modifier.width(10.dp))
        Text(
            if (approved) S.withdrawDecisionApprovedBanner else S.withdrawDecisionRejectedBanner,
            color = color,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Lays out the trip header and, when a trip exists, its payments inside one card. With no trip it
 * shows only the empty-state texts.
 */
@Composable
private fun TripCard(state: DriverUiState) {
    val trip = state.activeTrip
    AppCard(Modifier.padding(bottom = 12.dp)) {
        Column(Modifier.padding(16.dp)) {
            if (trip == null) {
                Text(S.noActiveTripTitle, color = AppColors.Charcoal, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text(S.noActiveTripHint, color = AppColors.Charcoal.copy(alpha = 0.7f), fontSize = 15.sp)
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        S.tripNumber(trip.dayNumber),
                        modifier = Modifier.weight(1f),
                        color = AppColors.Charcoal,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The live dot and label follow isAdvertising, not whether a trip exists, so
                    // an open trip can show as idle.
                    val live = state.isAdvertising
                    Box(
                        Modifier
                            .size(10.dp)
                            .background(if (live) AppColors.ForestLight else AppColors.Grey, CircleShape),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        if (live) S.tripActive else S.idle,
                        color = if (live) AppColors.ForestLight else AppColors.Charcoal.copy(alpha = 0.6f),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Text(
                    "${S.tripStarted} ${formatHm(trip.startedAtMs)}",
                    color = AppColors.Charcoal.copy(alpha = 0.65f),
                    fontSize = 14.sp,
                )
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(S.tripTotal, color = AppColors.Charcoal.copy(alpha = 0.7f), fontSize = 15.sp)
                    Spacer(Modifier.width(8.dp))
                    // The total is summed here from the listed transactions' fares; for fares 500
                    // and 750 it shows 1250.
                    MoneyText(state.transactions.sumOf { it.fare }, color = AppColors.GreenDark, fontSize = 20.sp)
                    Spacer(Modifier.weight(1f))
                    // The count comes from state.paymentCount, not transactions.size, so it is not
                    // derived from the list summed beside it.
                    Text(S.tripPaymentsCount(state.paymentCount), color = AppColors.Charcoal, fontSize = 15.sp)
                }
            }
        }
        // The divider and payments are placed outside the padded Column, so they run at the card's
        // full width with their own padding.
        if (trip != null) {
            AppDivider()
            Payments(state.transactions)
        }
    }
}

/**
 * Emits the title and rows straight into the caller's layout with no container of its own, so they
 * stack in whatever layout AppCard provides.
 */
@Composable
private fun Payments(transactions: List<TransactionEntry>) {
    Text(
        S.tripPaymentsTitle,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp),
        color = AppColors.Charcoal.copy(alpha = 0.65f),
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
    )
    if (transactions.isEmpty()) {
        Column(Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(S.noTransactionsYet, color = AppColors.Charcoal, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(S.noTransactionsHint, color = AppColors.Charcoal.copy(alpha = 0.7f), fontSize = 15.sp)
        }
    } else {
        // A divider goes before every row except the first, so three payments get two dividers
        // between them.
        transactions.forEachIndexed { i, t ->
            if (i > 0) AppDivider()
            TransactionRow(t)
        }
    }
}

@Composable
private fun TransactionRow(t: TransactionEntry) {
    val tail = t.phoneLast4
    // Synced entries get a green check. Unsynced ones get a gold hourglass and the provisional
    // badge after their time.
    val color = if (t.synced) AppColors.ForestLight else AppColors.GoldDark
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(Sizes.iconTile)
                .background(color.copy(alpha = 0.12f), RoundedCornerShape(Radii.chip)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(if (t.synced) Icons.Rounded.Check else Icons.Rounded.HourglassTop, null, Modifier.size(22.dp), tint = color)
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            // A known tail is masked as six bullets, a space and the tail, so "1234" becomes
            // "•••••• 1234". Forcing left-to-right direction keeps the digits after the bullets in
            // right-to-left locales.
            Text(
                if (tail != null) "•".repeat(6) + " " + tail else S.unknownPassenger,
                color = AppColors.Charcoal,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                style = LocalTextStyle.current.copy(textDirection = TextDirection.Ltr),
            )
            // Both branches start with formatHm of the same timestamp; only unsynced entries add "
            // · " and the provisional badge.
            Text(
                if (t.synced) formatHm(t.timestampMs) else "${formatHm(t.timestampMs)} · ${S.provisionalBadge}",
                color = AppColors.Charcoal.copy(alpha = 0.65f),
                fontSize = 14.sp,
            )
        }
        MoneyText(t.fare, color = AppColors.Charcoal, fontSize = 17.sp)
    }
}
