/*
 * Supplies two ready-made rows for a trip's detail list: an Arabic heading for the payments
 * section, and an empty-state placeholder for when there are no payments. Both are stored as
 * composable LazyItemScope lambdas, so a lazy list can pass them as item content directly instead
 * of wrapping them.
 */
package com.oblaria.microbus.ui.trip

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblaria.microbus.ui.theme.AppColors
import com.oblaria.microbus.ui.wallet.EmptyState

/**
 * Being an object, the lambdas are created once and the same instances are reused by every list
 * that shows them.
 */
internal object TripDetailItems {
  // Section header above the trip's payments list.
  internal val paymentsTitle: @Composable LazyItemScope.() -> Unit = {
    Text(
      "دفعات هذه الرحلة",
      modifier = Modifier.padding(start = 2.dp, top = 22.dp, end = 2.dp, bottom = 10.dp),
      color = AppColors.Charcoal,
      fontSize = 18.sp,
      fontWeight = FontWeight.Bold,
    )
  }

  // Placeholder shown while the trip has no payments yet.
  internal val noPayments: @Composable LazyItemScope.() -> Unit = {
    EmptyState(
      Icons.AutoMirrored.Rounded.ReceiptLong,
      "لم يدفع أحد بعد",
      "ستظهر الدفعات هنا فور وصولها",
      modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
    )
  }
}
