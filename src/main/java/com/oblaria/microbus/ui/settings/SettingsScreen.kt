/*
 * Builds the settings screen in Compose, along with the rows, sections and confirmation dialogs it
 * uses. SettingsScreen reads the current session, derives the role flags, and hands them to
 * SettingsScreenContent along with the navigation callbacks and two state holders. Passing the
 * holders themselves lets that content read and write the same flags this screen watches. Sign-out
 * runs in order: confirmingSignOut opens SignOutDialog, and confirming it launches
 * signOutAndReport with onSignedOut and both holders. That call may then write a count that opens
 * UnsyncedSignOutDialog. AccountRow, Section, DestructiveRow and ActionRow are internal building
 * blocks, and the last two share a clickable row layout at least 60dp tall.
 */
package com.oblaria.microbus.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.CloudUpload
import androidx.compose.material.icons.rounded.DirectionsBus
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.oblaria.microbus.core.S
import com.oblaria.microbus.core.formatPhoneForDisplay
import com.oblaria.microbus.repo.SyncEngine
import com.oblaria.microbus.session.AppRole
import com.oblaria.microbus.session.Session
import com.oblaria.microbus.session.SessionInfo
import com.oblaria.microbus.ui.theme.AppBackground
import com.oblaria.microbus.ui.theme.AppColors
import com.oblaria.microbus.ui.theme.AppCard
import com.oblaria.microbus.ui.theme.PrimaryButton
import com.oblaria.microbus.ui.theme.Radii
import com.oblaria.microbus.ui.theme.Sizes
import com.oblaria.microbus.ui.theme.StatusBarIcons
import kotlinx.coroutines.launch

// ============================================================================
// ===========================   SETTINGS SCREEN   ============================
// ============================================================================

@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onSignedOut: () -> Unit,
    onOpenWithdraw: () -> Unit,
    onOpenWithdrawHistory: () -> Unit,
    onOpenHistory: () -> Unit,
    onOpenPaymentHistory: () -> Unit,
    onOpenTopupHistory: () -> Unit,
) {
    // The session is read once per composition and not remembered, so every recomposition reads it
    // again. A null role makes both isDriver and isPassenger false.
    val session = Session.info
    val isDriver = session.role == AppRole.Driver
    val isPassenger = session.role == AppRole.Passenger
    // The MutableState object itself, not its value, is passed to the content as
    // confirmingSignOut. Both sides therefore share the one flag that gates SignOutDialog below.
    val confirmingSignOut = remember { mutableStateOf(false) }
    var showSignOutDialog by confirmingSignOut
    // This holds true from the confirm tap until signOutAndReport resets it. It is
    // passed down as signingOut so the sign-out row can be turned off while the flag is set.
    val signingOutState = remember { mutableStateOf(false) }
    var signingOut by signingOutState
    // Non-null while the "you have unsynced data" dialog is showing; holds the count.
    val unsyncedBlock = remember { mutableStateOf<Int?>(null) }
    var unsyncedCount by unsyncedBlock
    // This scope is tied to this composable and is cancelled when SettingsScreen leaves
    // composition, so the sign-out coroutine runs under the screen's lifetime.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    StatusBarIcons(darkIcons = false)

    AppBackground {
        // SettingsScreenContent returns a composable lambda, and the trailing () invokes it right
        // away inside AppBackground.
        SettingsScreenContent(
            onBack                = onBack,
            isDriver              = isDriver,
            isPassenger           = isPassenger,
            info                  = session,
            onOpenWithdraw        = onOpenWithdraw,
            onOpenWithdrawHistory = onOpenWithdrawHistory,
            onOpenHistory         = onOpenHistory,
            onOpenPaymentHistory  = onOpenPaymentHistory,
            onOpenTopupHistory    = onOpenTopupHistory,
            context               = ctx,
            signingOut            = signingOutState,
            confirmingSignOut     = confirmingSignOut,
        )()
    }

    // The confirm handler closes the dialog first and sets signingOut before the launch. The flag
    // is therefore already true before the coroutine starts, and nothing waits on the coroutine to
    // disable the sign-out row.
    if (showSignOutDialog) {
        SignOutDialog(
            onDismiss = { showSignOutDialog = false },
            onConfirm = {
                showSignOutDialog = false
                signingOut = true
                scope.launch {
                    // The launch runs in the screen's own coroutine scope. The two states let
                    // signOutAndReport clear the busy flag and open the unsynced-data dialog by
                    // writing a count, so both outcomes flow back through Compose state rather than
                    // through a return value.
                    signOutAndReport(onSignedOut, signingOutState, unsyncedBlock)
                }
            },
        )
    }

    // The dialog is keyed on the count being non-null, not on a separate boolean. Setting it to
    // null in either button hides it, and the shown number always matches what signOutAndReport
    // reported.
    unsyncedCount?.let { count ->
        UnsyncedSignOutDialog(
            count = count,
            onCancel = { unsyncedCount = null },
            onSyncNow = {
                unsyncedCount = null
                SyncEngine.requestSync()
            },
        )
    }
}

// Shown when unsynced items remain at sign-out; "Sync now" closes it and requests a sync.
@Composable
private fun UnsyncedSignOutDialog(
    count: Int,
    onCancel: () -> Unit,
    onSyncNow: () -> Unit,
) {
    // A back press or an outside tap goes to onCancel, the same as the Cancel button. That clears
    // the count without requesting a sync.
    Dialog(onDismissRequest = onCancel) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(24.dp))
                .padding(horizontal = 20.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .background(AppColors.GoldLight, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.CloudUpload, null, Modifier.size(28.dp), tint = AppColors.GoldDark)
            }
            Spacer(Modifier.height(14.dp))
            Text(
                text = "لديك دفعات لم تُرسل بعد",
                color = AppColors.GreenDark,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(6.dp))
            // The body text is built from the same count the caller stored, so a count of 3 is
            // shown as 3 pending items.
            Text(
                text = S.signOutUnsyncedBody(count),
                color = AppColors.Charcoal.copy(alpha = 0.8f),
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
                lineHeight = 23.sp,
            )
            Spacer(Modifier.height(24.dp))

            // Both buttons take weight 1f, so they split the width left after the 12dp spacer
            // equally. Under an RTL layout, Arrangement.Start puts the first child on the right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
            ) {
                // Cancel is placed first so it sits at the start side, matching the layout of
                // SignOutDialog's buttons.
                OutlinedButton(
                    onClick = onCancel,
                    modifier = Modifier.weight(1f).height(52.dp),
                    shape = RoundedCornerShape(Radii.button),
                    border = BorderStroke(1.5.dp, AppColors.GreenDark.copy(alpha = 0.5f)),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = AppColors.GreenDark),
                    content = SettingsDialogContent.unsyncedCancelLabel,
                )
                Spacer(Modifier.width(12.dp))
                // Sync now only calls onSyncNow. The caller hides this dialog and requests a sync;
                // sign-out is not retried here.
                PrimaryButton(
                    label = "مزامنة الآن",
                    onClick = onSyncNow,
                    modifier = Modifier.weight(1f),
                    height = 52.dp,
                    fontSize = 16.sp,
                )
            }
        }
    }
}

// Custom-branded confirm modal (not the default Material3 dialog).
@Composable
private fun SignOutDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Dismissing by back press or an outside tap calls onDismiss, so only the confirm button leads
    // to sign-out.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(24.dp))
                .padding(horizontal = 20.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Icon badge
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .background(AppColors.UmberLight.copy(alpha = 0.12f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // Logout is an AutoMirrored icon, which flips under RTL. Forcing Ltr for this Icon
                // keeps it drawn in its unmirrored form in an RTL layout.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    Icon(
                        Icons.AutoMirrored.Rounded.Logout, null,
                        Modifier.size(28.dp),
                        tint = AppColors.UmberLight,
                    )
                }
            }
            Spacer(Modifier.height(14.dp))

            Text(
                text = "هل تريد الخروج؟",
                color = AppColors.GreenDark,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = "سيتم تسجيل خروجك والعودة إلى صفحة تسجيل الدخول.",
                color = AppColors.Charcoal.copy(alpha = 0.8f),
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
                lineHeight = 23.sp,
            )
            Spacer(Modifier.height(24.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
            ) {
                // RTL: first in code = START (right).
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f).height(52.dp),
                    shape = RoundedCornerShape(Radii.button),
                    border = BorderStroke(1.5.dp, AppColors.GreenDark.copy(alpha = 0.5f)),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = AppColors.GreenDark),
                    content = SettingsDialogContent.signOutCancelLabel,
                )
                Spacer(Modifier.width(12.dp))
                // The confirm button uses UmberLight, the same colour that DestructiveRow uses,
                // instead of PrimaryButton's default colour.
                PrimaryButton(
                    label = "تسجيل الخروج",
                    onClick = onConfirm,
                    modifier = Modifier.weight(1f),
                    height = 52.dp,
                    color = AppColors.UmberLight,
                    fontSize = 16.sp,
                )
            }
        }
    }
}

/**
 * Shows the signed-in phone number and a role subtitle. A driver with busId 12 gets the role label
 * followed by a separator and the vehicle text ending in 12. A driver with a null busId, or any
 * passenger, gets only the role label. A null role shows a dash.
 */
@Composable
internal fun AccountRow(info: SessionInfo) {
    val roleName = when (info.role) {
        AppRole.Driver    -> "سائق"
        AppRole.Passenger -> "راكب"
        null              -> "—"
    }
    val subtitle = when {
        info.role == AppRole.Driver && info.busId != null -> "$roleName · مركبة رقم ${info.busId}"
        else -> roleName
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(52.dp)
                .background(AppColors.GreenLight, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Only a Driver gets the bus icon. Passengers and a null role both fall back to the
            // person icon.
            Icon(
                if (info.role == AppRole.Driver) Icons.Rounded.DirectionsBus else Icons.Rounded.Person,
                null, Modifier.size(28.dp), tint = AppColors.GreenDark,
            )
        }
        Spacer(Modifier.width(14.dp))
        // The text column takes weight 1f, so it fills the row width left after the 52dp badge and
        // the 14dp spacer.
        Column(modifier = Modifier.weight(1f)) {
            // The phone number is laid out LTR so its digit groups keep their order inside an RTL
            // screen. A null phone shows a dash instead of calling formatPhoneForDisplay.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                Text(
                    text = info.phone?.let { formatPhoneForDisplay(it) } ?: "—",
                    color = AppColors.Charcoal,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp,
                )
            }
            Spacer(Modifier.height(2.dp))
            Text(
                text = subtitle,
                color = AppColors.Charcoal.copy(alpha = 0.7f),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Groups content in an AppCard with an optional caption above it. A null title drops the caption
 * entirely. The 16dp bottom padding spaces out stacked sections.
 */
@Composable
internal fun Section(title: String?, content: @Composable () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
        if (title != null) {
            Text(
                title,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
                color = AppColors.Charcoal.copy(alpha = 0.65f),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        AppCard { content() }
    }
}

/**
 * Builds a row for destructive actions, drawn in UmberLight. The enabled parameter feeds only the
 * clickable modifier, so the colours here do not change with it.
 */
@Composable
internal fun DestructiveRow(
    icon: ImageVector,
    title: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Clickable comes before padding, so the padded area is inside the touch target. heightIn
    // keeps each row at least 60dp tall even with short titles.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(Sizes.iconTile)
                .background(AppColors.UmberLight.copy(alpha = 0.10f), RoundedCornerShape(Radii.chip)),
            contentAlignment = Alignment.Center,
        ) {
            // Icons are drawn to face the correct way REGARDLESS of reading direction.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                Icon(icon, null, Modifier.size(22.dp), tint = AppColors.UmberLight)
            }
        }
        Spacer(Modifier.width(14.dp))
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = AppColors.UmberLight,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Builds a navigation row that is always clickable and ends in a chevron. ChevronLeft is not an
 * AutoMirrored icon, so it points left under either layout direction. Under RTL it sits at the
 * row's end, which is the left edge.
 */
@Composable
internal fun ActionRow(vector: ImageVector, title: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(Sizes.iconTile)
                .background(AppColors.GreenLight, RoundedCornerShape(Radii.chip)),
            contentAlignment = Alignment.Center,
        ) {
            // Unlike DestructiveRow, there is no Ltr override here, so an AutoMirrored vector
            // passed in flips under RTL.
            Icon(vector, null, Modifier.size(22.dp), tint = AppColors.GreenDark)
        }
        Spacer(Modifier.width(14.dp))
        // The title's weight 1f takes the free width, which pushes the chevron to the row's end
        // edge.
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = AppColors.Charcoal,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        )
        Icon(
            Icons.Rounded.ChevronLeft, null,
            Modifier.size(24.dp),
            tint = AppColors.Charcoal.copy(alpha = 0.4f),
        )
    }
}
