/*
 * Builds the settings screen as a composable function object. The constructor captures the session
 * info, two role flags, navigation callbacks and two MutableState flags that are shared with the
 * caller, and invoke lays them out as a top bar over a padded column of sections. This class only
 * reads signingOut and only writes confirmingSignOut, so what happens after a sign-out tap is up
 * to whoever holds those states.
 */
package com.oblaria.microbus.ui.settings

import android.content.Context

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.DirectionsBus
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.MailOutline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.oblaria.microbus.core.S
import com.oblaria.microbus.core.Support
import com.oblaria.microbus.diag.LogExporter
import com.oblaria.microbus.session.SessionInfo
import com.oblaria.microbus.ui.theme.AppDivider
import com.oblaria.microbus.ui.theme.AppTopBar

/** شاشة الإعدادات (Composable) — بلا منطق؛ حالة الـui مُمرَّرة. */
internal class SettingsScreenContent(
    private val onBack: () -> Unit,
    private val isDriver: Boolean,
    private val isPassenger: Boolean,
    private val info: SessionInfo,
    private val onOpenWithdraw: () -> Unit,
    private val onOpenWithdrawHistory: () -> Unit,
    private val onOpenHistory: () -> Unit,
    private val onOpenPaymentHistory: () -> Unit,
    private val onOpenTopupHistory: () -> Unit,
    private val context: Context,
    private val signingOut: MutableState<Boolean>,
    private val confirmingSignOut: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The padding is applied only to the inner column, so the top bar spans the full width
        // while the sections are inset by 16dp.
        Column(Modifier.fillMaxSize()) {
        AppTopBar("الإعدادات", onBack)

        Column(Modifier.fillMaxSize().padding(16.dp)) {
            // ─── معلومات الحساب ───
            Section("الحساب") {
                AccountRow(info)
            }
            // ─── أدوات السائق فقط ───
            if (isDriver) {
                Section("أدوات السائق") {
                    ActionRow(Icons.Rounded.AccountBalance, "سحب الأموال", onOpenWithdraw)
                    AppDivider()
                    ActionRow(Icons.Rounded.History, "سجل السحوبات", onOpenWithdrawHistory)
                    AppDivider()
                    ActionRow(Icons.Rounded.DirectionsBus, "سجل الرحلات", onOpenHistory)
                }
            }
            // ─── أدوات الراكب فقط ───
            if (isPassenger) {
                Section("المحفظة") {
                    ActionRow(Icons.AutoMirrored.Rounded.ReceiptLong, "سجل الدفعات", onOpenPaymentHistory)
                    AppDivider()
                    ActionRow(Icons.Rounded.AccountBalanceWallet, "سجل الشحن", onOpenTopupHistory)
                }
            }
            // ─── المساعدة ───
            Section("المساعدة") {
                // Both help actions receive the constructor's Context, so this screen needs
                // whatever Context the caller supplies to those helpers.
                ActionRow(Icons.Rounded.MailOutline, "تواصل معنا") { Support.contact(context) }
                AppDivider()
                ActionRow(Icons.Rounded.BugReport, S.exportLogs) { LogExporter.exportAndShare(context) }
            }

            // ─── الخروج ───
            Section(null) {
                // Reading signingOut.value here makes the row recompose when that state changes,
                // and the row gets false while it is true. The tap only sets confirmingSignOut to
                // true and does not sign out itself.
                DestructiveRow(
                    Icons.AutoMirrored.Rounded.Logout, "تسجيل الخروج", !signingOut.value,
                ) { confirmingSignOut.value = true }
            }
        }
        }
    }
}
