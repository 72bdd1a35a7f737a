/*
 * Building blocks for listing history entries grouped by day: a header label, a card and a divider
 * that pass through to the theme's AppCard and AppDivider, and a centered placeholder for when
 * there is nothing to list. The caller arranges these pieces, and DayHeader depends on the caller
 * setting isFirst on the first header only.
 */
package com.oblaria.microbus.ui.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.oblaria.microbus.ui.theme.AppColors
import com.oblaria.microbus.ui.theme.AppCard
import com.oblaria.microbus.ui.theme.AppDivider

/**
 * A quiet grouping label shown above a day's rows; the first header has no
 * top spacing. */
@Composable
fun DayHeader(label: String, isFirst: Boolean) {
    // The first header gets no top padding, so the list starts flush; every later header gets
    // 20.dp to separate it from the group above.
    Text(
        label,
        color = AppColors.Charcoal.copy(alpha = 0.65f),
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(
            start = 4.dp,
            end = 4.dp,
            top = if (isFirst) 0.dp else 20.dp,
            bottom = 8.dp,
        ),
    )
}

/** Card wrapper for a group of history entries. */
@Composable
fun HistoryCard(content: @Composable () -> Unit) =
    AppCard { content() }

/**
 * Calls AppDivider with its default arguments.
 */
@Composable
fun HistoryDivider() = AppDivider()

/** Centered placeholder with an icon, a title and a hint. */
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    hint: String,
    modifier: Modifier,
) {
    // The caller's modifier is applied before the 32.dp side padding, so the vertical centering
    // only shows when that modifier makes the column taller than its content.
    Column(
        modifier = modifier.padding(horizontal = 32.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // An 88.dp circle around a 40.dp icon leaves a (88 - 40) / 2 = 24.dp tinted ring on each
        // side.
        Box(
            modifier = Modifier
                .size(88.dp)
                .background(AppColors.GreenLight, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // With a null contentDescription, accessibility services skip the icon, and the title
            // below carries the meaning.
            Icon(icon, null, modifier = Modifier.size(40.dp), tint = AppColors.GreenDark)
        }
        Spacer(Modifier.height(18.dp))
        Text(
            title,
            color = AppColors.Charcoal,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // This gap is much smaller than the 18.dp under the icon, so the title and hint read as
        // one block.
        Spacer(Modifier.height(6.dp))
        Text(
            hint,
            color = AppColors.Charcoal.copy(alpha = 0.7f),
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
        )
    }
}
