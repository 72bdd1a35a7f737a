/*
 * Shows a full-width confirmation dialog with rounded corners and two PrimaryButtons. The button
 * in the confirm slot calls onDismiss, and the button in the dismiss slot calls onExit. Callers
 * can replace the default body text.
 */
package com.oblaria.microbus.ui.theme

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** "Leave app?" confirmation dialog. */
@Composable
fun ExitConfirmDialog(
    onDismiss: () -> Unit,
    onExit: () -> Unit,
    body: String = "لن تصلك الدفعات الجديدة بعد الإغلاق.",
) {
    // Tapping outside the dialog or pressing back goes to the same onDismiss as the confirm-slot
    // button, so only the dismiss-slot button calls onExit.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = AppColors.White,
        shape = RoundedCornerShape(Radii.card),
        modifier = Modifier.fillMaxWidth(),
        confirmButton = {
            PrimaryButton("البقاء", onDismiss, modifier = Modifier.padding(start = 8.dp))
        },
        dismissButton = {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                // Dimmed to 55% Charcoal, while the other PrimaryButton passes no color.
                PrimaryButton(
                    "إغلاق",
                    onExit,
                    color = AppColors.Charcoal.copy(alpha = 0.55f),
                )
                // This 4dp gap and the confirm button's 8dp start padding keep the two buttons
                // apart.
                Spacer(Modifier.width(4.dp))
            }
        },
        title = {
            Text("تأكيد الخروج")
        },
        text = {
            Text(
                body,
                fontSize = 16.sp,
                lineHeight = 24.sp,
                color = AppColors.Charcoal.copy(alpha = 0.8f),
            )
        },
    )
}
