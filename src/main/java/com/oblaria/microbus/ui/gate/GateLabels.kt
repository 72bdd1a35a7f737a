/*
 * Supplies one fixed composable label that draws a single string at 16sp, semi-bold, in the
 * ambient content color.
 */
package com.oblaria.microbus.ui.gate

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object GateLabels {
    // Label content of the retry TextButton.
    internal val recheck: @Composable RowScope.() -> Unit = {
        Text(
            "\u062a\u062d\u0642\u0642 \u0645\u0631\u0629 \u0623\u062e\u0631\u0649",
            color = LocalContentColor.current,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
