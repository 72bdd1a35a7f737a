/*
 * Shows the current bus's withdrawal history. The screen takes the bus id from the session and
 * observes that bus's stored withdrawal rows through the withdrawal repository. If no bus id is
 * set, it uses a flow holding one empty list instead. Opening the screen also asks the sync engine
 * for a refresh. Rows are mapped to WithdrawalRequest, sorted newest first by decision-or-request
 * time and grouped by day bucket. Each group becomes a day header plus one card of WithdrawalRow
 * entries, and each row picks its label, color and icon from the status string.
 */
package com.oblaria.microbus.ui.withdraw

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.HourglassTop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblaria.microbus.core.S
import com.oblaria.microbus.core.formatDayLabel
import com.oblaria.microbus.net.WithdrawalRequest
import com.oblaria.microbus.repo.SyncEngine
import com.oblaria.microbus.repo.WithdrawalRepository
import com.oblaria.microbus.session.Session
import com.oblaria.microbus.trip.DriverWithdrawalEntity
import com.oblaria.microbus.trip.TripRepository
import com.oblaria.microbus.ui.theme.AppBackground
import com.oblaria.microbus.ui.theme.AppColors
import com.oblaria.microbus.ui.theme.AppDivider
import com.oblaria.microbus.ui.theme.AppCard
import com.oblaria.microbus.ui.theme.AppTopBar
import com.oblaria.microbus.ui.theme.MoneyText
import com.oblaria.microbus.ui.theme.Radii
import com.oblaria.microbus.ui.theme.Sizes
import com.oblaria.microbus.ui.theme.StatusBarIcons
import com.oblaria.microbus.ui.trip.formatHm
import com.oblaria.microbus.ui.wallet.DayHeader
import com.oblaria.microbus.ui.wallet.EmptyState
import kotlinx.coroutines.flow.flowOf

/** شاشة سجل السحوبات. */
@Composable
fun WithdrawHistoryScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val busId = Session.info.busId
    // Keyed on busId so the flow is built again only when the bus id changes. Without the key,
    // each recomposition would create a new flow and restart collection.
    val history = remember(busId) {
        busId?.let { WithdrawalRepository.get(ctx).observeHistory(it) } ?: flowOf(emptyList())
    }
    // Starts as an empty list, so the empty state is what renders until the flow's first emission
    // arrives.
    val items by history.collectAsState(emptyList<DriverWithdrawalEntity>())

    // طلب مزامنة مرة واحدة عند فتح الشاشة.
    remember { SyncEngine.requestSync() }

    StatusBarIcons(darkIcons = false)
    AppBackground {
        Column(Modifier.fillMaxSize()) {
            AppTopBar(title = "سجل السحوبات", onBack = onBack)

            if (items.isEmpty()) {
                EmptyState(
                    icon = Icons.Rounded.History,
                    title = "لم تطلب أي سحب حتى الآن",
                    hint = "جميع الدفعات التي استلمتها تم سحبها سابقاً",
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                // الأحدث أولاً ثم الأقدم، مجمّعة حسب اليوم.
                val sorted = items.map { it.toDomain() }
                    .sortedByDescending { it.whenMs }
                // groupBy keeps keys in first-seen order and rows in their original order, so both
                // days and rows within a day stay newest first. For example, rows at 18:00 and
                // 09:00 sharing a bucket and a row at 12:00 in an earlier bucket become [[18:00,
                // 09:00], [12:00]].
                val groups = sorted.groupBy { TripRepository.dayBucket(it.whenMs) }.values.toList()

                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 24.dp),
                ) {
                    groups.forEachIndexed { i, day ->
                        item(key = "day-${day.first().id}") {
                            // Only the first header gets isFirst = true, which DayHeader can use to
                            // lay out the top group differently.
                            DayHeader(formatDayLabel(day.first().whenMs), isFirst = i == 0)
                        }
                        // Lazy list keys must be unique. These keys reuse the first row's id, so
                        // they depend on ids differing across groups. The "day-" and "card-"
                        // prefixes keep a header's key from matching its card's key.
                        item(key = "card-${day.first().id}") {
                            AppCard {
                                // A divider is drawn only before the second and later rows, so a
                                // one-row card has none.
                                day.forEachIndexed { j, w ->
                                    if (j > 0) AppDivider()
                                    WithdrawalRow(w)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// الوقت المعروض في البطاقة: وقت القرار إن وُجد وإلا وقت الطلب.
private val WithdrawalRequest.whenMs: Long get() = decidedAt ?: requestedAt

/**
 * Renders one withdrawal as a status-colored icon tile, then amount, count, time and optional
 * note, with the status label at the trailing edge.
 */
@Composable
private fun WithdrawalRow(w: WithdrawalRequest) {
    // Any status other than "approved" or "rejected", including an unknown string, is shown as
    // pending.
    val (status, color, icon) = when (w.status) {
        "approved" -> Triple("تمت الموافقة", AppColors.ForestLight, Icons.Rounded.Check)
        "rejected" -> Triple("مرفوض", AppColors.UmberLight, Icons.Rounded.ErrorOutline)
        else -> Triple("بانتظار", AppColors.GoldDark, Icons.Rounded.HourglassTop)
    }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(Sizes.iconTile)
                .background(color.copy(alpha = 0.12f), RoundedCornerShape(Radii.chip)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, null, Modifier.size(22.dp), tint = color)
        }
        Spacer(Modifier.width(14.dp))
        // weight(1f) takes the remaining width, which pushes the status label to the row's end.
        Column(Modifier.weight(1f)) {
            MoneyText(w.totalAmount, color = AppColors.Charcoal, fontSize = 17.sp)
            Spacer(Modifier.height(3.dp))
            Text(
                "${S.withdrawalCount(w.fareCount)}  ·  ${formatHm(w.whenMs)}",
                color = AppColors.Charcoal.copy(alpha = 0.65f), fontSize = 14.sp,
            )
            // The note line and its spacer appear only when a note exists and is not blank.
            if (!w.decisionNote.isNullOrBlank()) {
                Spacer(Modifier.height(3.dp))
                Text(w.decisionNote, color = AppColors.UmberLight, fontSize = 14.sp)
            }
        }
        Spacer(Modifier.width(12.dp))
        Text(status, color = color, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The arguments are positional, so they follow the WithdrawalRequest constructor's parameter
 * order. If that order changes, same-typed fields such as requestedAt and decidedAt could be
 * swapped without a compile error.
 */
private fun DriverWithdrawalEntity.toDomain() = WithdrawalRequest(
    id, busId, totalAmount, fareCount, status, requestedAt, decidedAt, decidedBy, decisionNote,
)
