/*
 * Shows the trip history as a scrolling list of per-day cards, fed by a trip list observed from
 * the repository. The screen sorts trips newest first and groups them by their day bucket. For
 * each group it emits one header item and one card item, and each card renders its trips through
 * TripRow, whose click passes the trip id to onOpenTrip. The two 12-hour formatters at the end
 * turn epoch milliseconds into local clock text with a morning or evening marker.
 */
package com.oblaria.microbus.ui.trip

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.DirectionsBus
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
import com.oblaria.microbus.trip.TripRepository
import com.oblaria.microbus.trip.TripSummary
import com.oblaria.microbus.ui.theme.AppBackground
import com.oblaria.microbus.ui.theme.AppColors
import com.oblaria.microbus.ui.theme.AppCard
import com.oblaria.microbus.ui.theme.AppDivider
import com.oblaria.microbus.ui.theme.AppTopBar
import com.oblaria.microbus.ui.theme.MoneyText
import com.oblaria.microbus.ui.theme.NumberText
import com.oblaria.microbus.ui.theme.StatusBarIcons
import com.oblaria.microbus.ui.wallet.DayHeader
import com.oblaria.microbus.ui.wallet.EmptyState

import java.util.Calendar

/**
 * شاشة سجل الرحلات مجمّعة حسب اليوم.
 */
@Composable
fun TripHistoryScreen(
    onBack: () -> Unit,
    onOpenTrip: (tripId: Long) -> Unit
) {
    val context = LocalContext.current
    // remember keeps one repository instance across recompositions instead of fetching it again on
    // every redraw.
    val repo = remember { TripRepository.get(context) }
    // The flow is remembered so collectAsState keeps a single subscription. Until the first
    // emission the list is empty, so the empty state can show briefly before the trips arrive.
    val trips by remember { repo.observeAllTrips() }.collectAsState(initial = emptyList())
    StatusBarIcons(darkIcons = false)

    AppBackground {
        Column(Modifier.fillMaxSize()) {
            AppTopBar("سجل الرحلات", onBack)
            if (trips.isEmpty()) {
                EmptyState(
                    Icons.Rounded.DirectionsBus,
                    "لم تقم بأي رحلة بعد",
                    "ستظهر هنا أول رحلة تقوم بها",
                    Modifier.fillMaxSize()
                )
            } else {
                // تجميع الرحلات حسب اليوم، الأحدث أولاً.
                val groups = trips.sortedByDescending { it.startedAtMs }
                    .groupBy { it.dayBucket }.values.toList()
                // groupBy keeps keys in first-seen order, so after the descending sort the groups
                // run newest day first and each group's trips stay newest first. Every group holds
                // at least one trip, so first() below cannot throw.
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 24.dp)
                ) {
                    // Each day adds two items whose keys share the bucket but differ by prefix,
                    // which keeps keys unique within the list. Only index 0 tells DayHeader it is
                    // the topmost header.
                    groups.forEachIndexed { index, dayTrips ->
                        item(key = "day-${dayTrips.first().dayBucket}") {
                            DayHeader(
                                formatDayLabel(dayTrips.first().startedAtMs),
                                isFirst = index == 0
                            )
                        }
                        item(key = "card-${dayTrips.first().dayBucket}") {
                            AppCard {
                                // A divider goes only before the second and later rows, so a day
                                // with three trips gets two dividers.
                                dayTrips.forEachIndexed { i, trip ->
                                    if (i > 0) AppDivider()
                                    TripRow(trip) { onOpenTrip(trip.id) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** صف رحلة: رقم اليوم، الوقت والمدة، المجموع وعدد الدفعات. */
@Composable
private fun TripRow(trip: TripSummary, onClick: () -> Unit) {
    val startText = formatHm(trip.startedAtMs)
    // A trip without an end time counts as still running. Only its start time is shown, and the
    // duration line reads as still active.
    val endText = trip.endedAtMs?.let { formatHm(it) }
    // Integer division truncates toward zero: 150,000 ms gives 2 minutes, and anything under
    // 60,000 ms gives 0.
    val durationMin = trip.endedAtMs?.let { (it - trip.startedAtMs) / 60_000L }
    val timeText = if (endText != null) "$startText — $endText" else startText
    val durationText = if (durationMin != null)
        S.durationMinutes(durationMin) else "لا تزال نشطة"
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // رقم يوم الرحلة.
        Box(
            Modifier
                .size(48.dp)
                .background(AppColors.GoldLight, RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.Center
        ) {
            NumberText(trip.dayNumber, color = AppColors.Charcoal,
                fontSize = 20.sp)
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(timeText, color = AppColors.Charcoal, fontSize = 16.sp,
                fontWeight = FontWeight.Bold, maxLines = 1)
            Spacer(Modifier.height(3.dp))
            Text(durationText, color = AppColors.Charcoal.copy(0.65f), fontSize = 14.sp, maxLines = 1)
        }
        Spacer(Modifier.width(12.dp))
        Column(horizontalAlignment = Alignment.End) {
            MoneyText(trip.totalAmount, color = AppColors.Charcoal,
                fontSize = 17.sp)
            Spacer(Modifier.height(3.dp))
            Text(S.tripPaymentsCount(trip.paymentCount),
                color = AppColors.Charcoal.copy(0.65f), fontSize = 14.sp)
        }
        Spacer(Modifier.width(6.dp))
        Icon(
            Icons.Rounded.ChevronLeft, null,
            modifier = Modifier.size(22.dp), tint = AppColors.Charcoal.copy(0.4f)
        )
    }
}

/** وقت بصيغة 12 ساعة: "2:15 م". */
fun formatHm(ms: Long): String {
    // Calendar.getInstance uses the default time zone and locale, so the same instant can print
    // differently on devices set to other zones.
    val c = Calendar.getInstance().apply { timeInMillis = ms }
    // Calendar.HOUR runs 0 to 11, so 0 is shown as 12. For example, local 00:05 gives "12:05 ص"
    // and 12:30 gives "12:30 م".
    val h = c.get(Calendar.HOUR).let { if (it == 0) 12 else it }
    val m = "%02d".format(c.get(Calendar.MINUTE))
    val ampm = if (c.get(Calendar.AM_PM) == Calendar.AM) "ص" else "م"
    return "$h:$m $ampm"
}

/** وقت بالثواني بصيغة 12 ساعة: "2:15:08 م". */
fun formatHms(ms: Long): String {
    val c = Calendar.getInstance().apply { timeInMillis = ms }
    // This uses the same hour mapping and time zone as formatHm, with seconds zero-padded too. For
    // example, local 13:04:09 becomes "1:04:09 م".
    val h = c.get(Calendar.HOUR).let { if (it == 0) 12 else it }
    val m = "%02d".format(c.get(Calendar.MINUTE))
    val s = "%02d".format(c.get(Calendar.SECOND))
    val ampm = if (c.get(Calendar.AM_PM) == Calendar.AM) "ص" else "م"
    return "$h:$m:$s $ampm"
}
