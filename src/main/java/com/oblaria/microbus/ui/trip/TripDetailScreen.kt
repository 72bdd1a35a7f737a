/*
 * Renders the detail view for one trip: a header card with the trip's totals and times, followed
 * by all of its payments in a single card. TripDetailScreen collects two repository flows keyed on
 * tripId. It hands the summary to SummaryCard, which lays out StatTile and StatValue tiles, and
 * hands each payment to PaymentRow. Until the flows emit, the summary is null and the payment list
 * is empty, so the header is skipped and the empty-state item shows. Rejected payments stay in the
 * list, drawn muted with an error icon and a struck-through fare.
 */
package com.oblaria.microbus.ui.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.oblaria.microbus.core.S
import com.oblaria.microbus.core.formatDayLabel
import com.oblaria.microbus.trip.TripPaymentEntity
import com.oblaria.microbus.trip.TripRepository
import com.oblaria.microbus.trip.TripSummary
import com.oblaria.microbus.ui.theme.AppBackground
import com.oblaria.microbus.ui.theme.AppCard
import com.oblaria.microbus.ui.theme.AppColors
import com.oblaria.microbus.ui.theme.AppDivider
import com.oblaria.microbus.ui.theme.AppTopBar
import com.oblaria.microbus.ui.theme.MoneyText
import com.oblaria.microbus.ui.theme.NumberText
import com.oblaria.microbus.ui.theme.Radii
import com.oblaria.microbus.ui.theme.Sizes
import com.oblaria.microbus.ui.theme.StatusBarIcons

/**
 * The detail view of ONE trip. Shows the trip's totals and every payment
 * made during it.
 *
 * It observes two `Flow`s at once — the trip's summary row (for the
 * totals/header) and its payments (for the list below). Both are reactive,
 * so the screen stays current while it is open.
 *
 * Rejected payments are NOT filtered out of the list — they're shown, marked
 * differently (strikethrough + "مرفوضة من الخادم" badge), so a payment the
 * server refused stays visible here too.
 */
@Composable
fun TripDetailScreen(tripId: Long, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Without a key, remember obtains the repository once and keeps it across recompositions of
    // this screen.
    val repo = remember { TripRepository.get(ctx) }

    // remember(tripId) keeps the same Flow instance across recompositions, so collectAsState does
    // not restart collection on every frame; a different tripId builds a fresh flow. The null
    // initial value makes the top bar fall back to "رحلة" until the first summary arrives.
    val summary by remember(tripId) { repo.observeTripSummary(tripId) }.collectAsState(initial = null)
    // Because the initial value is an empty list, the no-payments item is shown briefly before the
    // first emission, even for a trip that has payments.
    val payments by remember(tripId) { repo.observeTripPayments(tripId) }.collectAsState(initial = emptyList())

    StatusBarIcons(darkIcons = false)

    AppBackground {
        Column(modifier = Modifier.fillMaxSize()) {
            AppTopBar(
                title = summary?.let { S.tripNumber(it.dayNumber) } ?: "رحلة",
                onBack = onBack,
            )

            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = 16.dp, top = 16.dp, end = 16.dp, bottom = 24.dp,
                ),
            ) {
                // The fixed item keys let LazyColumn keep each item's identity when the "empty"
                // item is swapped for the "payments" item.
                item(key = "summary") {
                    val s = summary
                    if (s != null) SummaryCard(s)
                    // (While loading there's no summary yet — render nothing.)
                }

                item(key = "title", content = TripDetailItems.paymentsTitle)

                if (payments.isEmpty()) {
                    item(key = "empty", content = TripDetailItems.noPayments)
                } else {
                    // All payments go into one lazy item, so they form one continuous card with
                    // dividers. The cost is that every row is composed together rather than lazily
                    // one by one.
                    item(key = "payments") {
                        AppCard {
                            payments.forEachIndexed { i, p ->
                                if (i > 0) AppDivider()
                                PaymentRow(p)
                            }
                        }
                    }
                }
            }
        }
    }
}

// ─── Summary card ──────────────────────────────────────────────────────────

@Composable
private fun SummaryCard(summary: TripSummary) {
    val start = formatHm(summary.startedAtMs)
    val end = summary.endedAtMs?.let { formatHm(it) }
    // Integer division truncates toward whole minutes. For example, a start at 10:00:00 and an end
    // at 10:14:59 gives 899000 / 60000 = 14. A trip with no end time gives null, which shows as
    // "لا تزال نشطة" below.
    val durationMin = summary.endedAtMs?.let { (it - summary.startedAtMs) / 60_000L }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(Radii.card))
            .border(1.dp, AppColors.Border, RoundedCornerShape(Radii.card))
            .padding(16.dp),
    ) {
        // Number badge + "رحلة N" + the day it started.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .background(AppColors.GoldLight, RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center,
            ) {
                NumberText(summary.dayNumber, AppColors.Charcoal, fontSize = 20.sp)
            }
            Spacer(Modifier.width(14.dp))
            Column {
                Text(
                    S.tripNumber(summary.dayNumber),
                    color = AppColors.Charcoal,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    formatDayLabel(summary.startedAtMs),
                    color = AppColors.Charcoal.copy(alpha = 0.65f),
                    fontSize = 14.sp,
                )
            }
        }

        Spacer(Modifier.height(16.dp))

        // Totals row — الإجمالي + الراكب count.
        Row(verticalAlignment = Alignment.Top) {
            // With weight(1f) on both tiles, each row splits its width equally between two tiles,
            // and the 10.dp spacer sits between them.
            StatTile(title = "الإجمالي", modifier = Modifier.weight(1f)) {
                MoneyText(summary.totalAmount, AppColors.GreenDark, fontSize = 18.sp)
            }
            Spacer(Modifier.width(10.dp))
            StatTile(title = "راكب", modifier = Modifier.weight(1f)) {
                NumberText(summary.paymentCount, AppColors.Charcoal, fontSize = 18.sp)
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.Top) {
            // The title and the value both depend on whether an end time exists, so the label
            // "بدأت — انتهت" always matches a "start — end" value, and "بدأت" matches a start time
            // alone.
            StatTile(
                title = if (end != null) "بدأت — انتهت" else "بدأت",
                modifier = Modifier.weight(1f),
            ) {
                StatValue(if (end != null) "$start — $end" else start)
            }
            Spacer(Modifier.width(10.dp))
            StatTile(title = "المدة", modifier = Modifier.weight(1f)) {
                StatValue(durationMin?.let { S.durationMinutes(it) } ?: "لا تزال نشطة")
            }
        }
    }
}

/**
 * A rounded gold tile with a muted single-line title and a caller-supplied content slot beneath
 * it. The caller's modifier comes first, so the weights set in SummaryCard apply before the
 * background and padding.
 */
@Composable
private fun StatTile(
    title: String,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = modifier
            .background(AppColors.GoldLight, RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        // maxLines = 1 keeps paired tiles at the same title height, so a long label is cut off
        // rather than wrapped.
        Text(title, color = AppColors.Charcoal.copy(alpha = 0.7f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Spacer(Modifier.height(4.dp))
        content()
    }
}

@Composable
private fun StatValue(text: String) {
    Text(text, color = AppColors.Charcoal, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1)
}

// ─── Payment rows ──────────────────────────────────────────────────────────

@Composable
private fun PaymentRow(p: TripPaymentEntity) {
    val tail = p.phoneLast4
    // The phone tail is masked as six bullets, a space, then the stored digits; a tail of "4821"
    // renders as "•••••• 4821". A null tail falls back to the generic "راكب غير معروف" label.
    val name = if (tail != null) "•".repeat(6) + " " + tail else "راكب غير معروف"
    // A payment counts as rejected only when it has a non-null rejection reason. The reason text
    // itself is never displayed, only the fixed badge string below.
    val rejected = p.syncRejectedReason != null

    // Error badge for a rejected payment — the server's refusal stays
    // visible in the detail list.
    val badgeColor = if (rejected) AppColors.UmberLight else AppColors.ForestLight

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(Sizes.iconTile)
                .background(badgeColor.copy(alpha = 0.12f), RoundedCornerShape(Radii.chip)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (rejected) Icons.Rounded.ErrorOutline else Icons.Rounded.Check, null,
                modifier = Modifier.size(22.dp),
                tint = badgeColor,
            )
        }
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                name,
                color = if (rejected) AppColors.Charcoal.copy(alpha = 0.5f) else AppColors.Charcoal,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                style = LocalTextStyle.current.copy(textDirection = TextDirection.Ltr),
            )
            Spacer(Modifier.height(3.dp))
            // For a rejected payment, the badge replaces the payment time, so the time is not
            // shown for that row.
            if (rejected) {
                Text(
                    "مرفوضة من الخادم",
                    color = AppColors.UmberLight,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            } else {
                Text(
                    formatHm(p.timestampMs),
                    color = AppColors.Charcoal.copy(alpha = 0.65f),
                    fontSize = 14.sp,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // The fare of a rejected payment is still shown, but faded and struck through; for an
        // accepted payment the decoration is null, so the fare appears normal.
        MoneyText(
            p.fare,
            color = if (rejected) AppColors.Charcoal.copy(alpha = 0.45f) else AppColors.Charcoal,
            fontSize = 17.sp,
            decoration = if (rejected) TextDecoration.LineThrough else null,
        )
    }
}
