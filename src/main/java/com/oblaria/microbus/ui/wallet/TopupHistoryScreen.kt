/*
 * Shows the signed-in passenger's wallet top-ups as a list of day groups, with an empty-state
 * message when there are none. The phone number from Session picks the repository whose
 * observeTopups flow feeds the rows, and a sync is requested when the screen first enters
 * composition. Rows are sorted newest first and bucketed by day; each bucket becomes a header item
 * and a card item in a LazyColumn. TopupRow draws one entry inside a card.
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
import androidx.compose.material.icons.rounded.Add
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
import com.oblaria.microbus.core.formatDayLabel
import com.oblaria.microbus.repo.PassengerRepository
import com.oblaria.microbus.repo.SyncEngine
import com.oblaria.microbus.session.Session
import com.oblaria.microbus.trip.PassengerTopupEntity
import com.oblaria.microbus.trip.TripRepository
import com.oblaria.microbus.ui.theme.AppBackground
import com.oblaria.microbus.ui.theme.AppColors
import com.oblaria.microbus.ui.theme.AppTopBar
import com.oblaria.microbus.ui.theme.MoneyText
import com.oblaria.microbus.ui.theme.Radii
import com.oblaria.microbus.ui.theme.Sizes
import com.oblaria.microbus.ui.theme.StatusBarIcons
import com.oblaria.microbus.ui.trip.formatHm
import kotlinx.coroutines.flow.flowOf

/** Passenger top-up history, grouped by day. */
@Composable
fun TopupHistoryScreen(onBack: () -> Unit) {
    // A missing phone becomes an empty string, so the blank check below covers both null and empty
    // values.
    val phone = Session.info.phone.orEmpty()
    val context = LocalContext.current
    // Keyed on phone, so the repository lookup is redone only when the phone changes, and it is
    // null for a blank phone.
    val repository = remember(phone) {
        if (phone.isBlank()) null else PassengerRepository.get(context)
    }
    // With no repository, a single-emission empty flow is used, so rows stays empty and the empty
    // state is shown.
    val rows by (repository?.observeTopups(phone) ?: flowOf(emptyList()))
        .collectAsState(initial = emptyList())
    // remember with no key runs requestSync once, when the screen enters composition, not on every
    // recomposition.
    remember { SyncEngine.requestSync() }
    StatusBarIcons(darkIcons = false)
    AppBackground {
        Column(Modifier.fillMaxSize()) {
            AppTopBar(title = "سجل الشحن", onBack = onBack)
            // This branch is taken both when there are no top-ups and before the flow's first
            // emission, since the initial value is empty.
            if (rows.isEmpty()) {
                EmptyState(
                    icon = Icons.Rounded.Add,
                    title = "لم يتم شحن محفظتك بعد",
                    hint = "ستظهر هنا جميع الشحنات التي تدخل إلى محفظتك",
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                // groupBy keeps the order in which keys first appear, so after the descending sort
                // both the days and the rows within each day run newest first. For example, times
                // 300, 100 and 200 on one day come out as 300, 200, 100.
                val grouped = rows.sortedByDescending { it.createdAtMs }
                    .groupBy { TripRepository.dayBucket(it.createdAtMs) }
                    .values
                    .toList()
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 24.dp)
                ) {
                    // Each group gives two lazy items. Their keys use the group's newest
                    // timestamp, which is unique per day bucket.
                    grouped.forEachIndexed { index, dayRows ->
                        item(key = "day-${dayRows.first().createdAtMs}") {
                            // Only the first header gets isFirst = true, letting DayHeader treat the
                            // top group apart from later ones.
                            DayHeader(formatDayLabel(dayRows.first().createdAtMs), isFirst = index == 0)
                        }
                        item(key = "card-${dayRows.first().createdAtMs}") {
                            HistoryCard {
                                // A divider goes before every row except the first, so n rows get
                                // n − 1 dividers.
                                dayRows.forEachIndexed { rowIndex, entity ->
                                    if (rowIndex > 0) HistoryDivider()
                                    TopupRow(entity)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lays out one top-up: an add icon in a tinted tile, a fixed label with the time of createdAtMs,
 * and the amount with a "+ " prefix at the end of the row.
 */
@Composable
private fun TopupRow(entity: PassengerTopupEntity) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(Sizes.iconTile)
                .background(AppColors.GreenLight, RoundedCornerShape(Radii.chip)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Rounded.Add,
                null,
                tint = AppColors.GreenDark,
                modifier = Modifier.size(26.dp)
            )
        }
        Spacer(Modifier.width(14.dp))
        // weight(1f) lets the text column take the remaining width, which pushes the amount to the
        // far edge.
        Column(Modifier.weight(1f)) {
            Text("شحن رصيد", color = AppColors.Charcoal, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(3.dp))
            Text(formatHm(entity.createdAtMs), color = AppColors.Charcoal.copy(alpha = .65f), fontSize = 15.sp)
        }
        Spacer(Modifier.width(12.dp))
        MoneyText(
            entity.amount,
            color = AppColors.ForestLight,
            fontSize = 17.sp,
            prefix = "+ "
        )
    }
}
