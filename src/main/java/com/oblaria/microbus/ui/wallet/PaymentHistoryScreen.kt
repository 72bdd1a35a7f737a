/*
 * Renders the passenger's payment history from PassengerViewModel state. Entries are sorted newest
 * first and split into buckets by TripRepository.dayBucket, and each bucket becomes two lazy-list
 * items: a header and a card of rows. The screen looks up each entry's route name in the same
 * state's routeNames map and passes it to PaymentRow. PaymentRow works out the icon, tint, title
 * line and amount style from the entry's status and pendingSync flag. When the history is empty, a
 * placeholder takes the place of the list.
 */
package com.oblaria.microbus.ui.wallet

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
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.oblaria.microbus.core.formatDayLabel
import com.oblaria.microbus.trip.TripRepository
import com.oblaria.microbus.ui.passenger.HistoryEntry
import com.oblaria.microbus.ui.passenger.HistoryStatus
import com.oblaria.microbus.ui.passenger.PassengerViewModel
import com.oblaria.microbus.ui.theme.AppBackground
import com.oblaria.microbus.ui.theme.AppColors
import com.oblaria.microbus.ui.theme.AppTopBar
import com.oblaria.microbus.ui.theme.MoneyText
import com.oblaria.microbus.ui.theme.Radii
import com.oblaria.microbus.ui.theme.Sizes
import com.oblaria.microbus.ui.theme.StatusBarIcons
import com.oblaria.microbus.ui.trip.formatHm

// ═══════════════════════════════════════════════════════════════════
//  سجل الدفعات
//
//  الدفعات مرتبة من الأحدث إلى الأقدم ومجمّعة حسب اليوم، لكل يوم
//  رأس وبطاقة تضم صفوفه.
// ═══════════════════════════════════════════════════════════════════

@Composable
fun PaymentHistoryScreen(onBack: () -> Unit) {
    val vm: PassengerViewModel = viewModel()
    // Collecting the flow as state recomposes the screen on every emission, so the sorting and
    // grouping below run again on each update.
    val ui by vm.state.collectAsState()
    val entries = ui.history

    StatusBarIcons(darkIcons = false)
    AppBackground {
        Column(Modifier.fillMaxSize()) {
            AppTopBar("سجل الدفعات", onBack)

            if (entries.isEmpty()) {
                EmptyState(
                    icon = Icons.AutoMirrored.Rounded.ReceiptLong,
                    title = "لم تدفع أي مبلغ حتى الآن",
                    hint = "ستظهر الدفعات هنا فور وصولها",
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                // الأحدث أولاً، ثم التجميع حسب اليوم.
                val days = entries.sortedByDescending { it.timestampMs }
                    .groupBy { TripRepository.dayBucket(it.timestampMs) }
                    .values
                    .toList()
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 24.dp),
                ) {
                    // Only the newest day has index 0, so DayHeader can treat the first header
                    // differently from the others.
                    days.forEachIndexed { index, dayEntries ->
                        val ts = dayEntries.first().timestampMs
                        // Each key comes from the timestamp of the day's newest entry, because the
                        // sort put that entry first. The "day-" and "card-" prefixes keep the two
                        // items of one day distinct. A newer payment on the same day changes both
                        // keys.
                        item(key = "day-$ts") {
                            DayHeader(formatDayLabel(ts), isFirst = index == 0)
                        }
                        item(key = "card-$ts") {
                            HistoryCard {
                                // Dividers go only between rows, so a day with three payments gets
                                // two dividers.
                                dayEntries.forEachIndexed { i, e ->
                                    if (i > 0) HistoryDivider()
                                    // The lookup gives null when routeId has no name in the map,
                                    // and PaymentRow then uses a different title and subtitle
                                    // layout.
                                    PaymentRow(e, ui.routeNames[e.routeId])
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun PaymentRow(e: HistoryEntry, routeName: String?) {
    // Only Confirmed entries show the amount at full strength. pendingSync changes the icon and
    // tint but not the amount. A Rejected amount is faded but not struck through, while a Failed
    // amount is both faded and struck through.
    val confirmed = e.status == HistoryStatus.Confirmed
    // Neither when has an else branch, so these three statuses cover every HistoryStatus value. A
    // confirmed but unsynced entry gets the gold clock icon, and a synced one gets the green
    // check.
    val tint = when (e.status) {
        HistoryStatus.Confirmed -> if (e.pendingSync) AppColors.GoldDark else AppColors.ForestLight
        HistoryStatus.Failed, HistoryStatus.Rejected -> AppColors.UmberLight
    }
    val icon = when (e.status) {
        HistoryStatus.Confirmed -> if (e.pendingSync) Icons.Rounded.Schedule else Icons.Rounded.Check
        HistoryStatus.Failed, HistoryStatus.Rejected -> Icons.Rounded.ErrorOutline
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
                .background(tint.copy(alpha = 0.12f), RoundedCornerShape(Radii.chip)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
        }

        Spacer(Modifier.width(14.dp))

        // Weight 1 lets the text column take whatever width the icon tile and the amount leave
        // over.
        Column(Modifier.weight(1f)) {
            // اسم المسار في سطر واحد، وإذا غاب رجعنا إلى رقم المركبة.
            Text(
                text = routeName ?: "مركبة رقم ${e.vehicleId}",
                color = AppColors.Charcoal,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            Spacer(Modifier.height(3.dp))
            // حين يكون اسم المسار هو العنوان، ينتقل رقم المركبة إلى سطر الوقت.
            Text(
                buildAnnotatedString {
                    // The vehicle number moves here only when a route name is the title, so it is
                    // never shown twice. For vehicle 12 with a known route, this line reads the
                    // vehicle label with 12 in bold, a separator, and then the time. Without a
                    // route name, it shows the time alone.
                    if (routeName != null) {
                        append("مركبة رقم ")
                        withStyle(SpanStyle(fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif)) {
                            append("${e.vehicleId}")
                        }
                        append("  ·  ")
                    }
                    append(formatHm(e.timestampMs))
                },
                color = AppColors.Charcoal.copy(alpha = 0.75f),
                fontSize = 15.sp,
            )
            // سبب الرفض يظهر تحت الصف إن وُجد.
            if (e.status == HistoryStatus.Rejected && !e.rejectionReason.isNullOrBlank()) {
                Spacer(Modifier.height(3.dp))
                Text(e.rejectionReason, color = AppColors.UmberLight, fontSize = 15.sp)
            }
        }

        Spacer(Modifier.width(12.dp))

        // المبلغ يخفت لغير المؤكدة ويُشطب للفاشلة.
        MoneyText(
            amount = e.amount,
            color = if (confirmed) AppColors.Charcoal else AppColors.Charcoal.copy(alpha = 0.45f),
            fontSize = 17.sp,
            decoration = if (e.status == HistoryStatus.Failed) TextDecoration.LineThrough else null,
        )
    }
}
