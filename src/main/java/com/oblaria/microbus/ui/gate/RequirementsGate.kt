/*
 * Decides whether the app's content may be shown. It reads the permission grants, whether the
 * permission dialog may still be shown, and the Bluetooth and location switches, then folds them
 * through gateStatus into one status. RequirementsGate keeps that status in Compose state and
 * recomputes it on every resume, on retry and after the permission dialog returns. For any status
 * but Ok it builds a GateCopy whose action leads to the matching system dialog or settings page,
 * and GateScreen draws that copy. gateStatus is a pure function of five flags, so the order of its
 * branches decides which single requirement the user meets first.
 */
package com.oblaria.microbus.ui.gate

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.oblaria.microbus.ble.BlePermissions
import com.oblaria.microbus.core.S
import com.oblaria.microbus.ui.theme.AppBackground
import com.oblaria.microbus.ui.theme.AppColors
import com.oblaria.microbus.ui.theme.PrimaryButton
import com.oblaria.microbus.ui.theme.findActivity

/**
 * Shows [content] once the Bluetooth and location permissions are granted and Bluetooth and
 * location are on; otherwise the copy for the first requirement that fails. Checks again on
 * every resume and on retry.
 */
@Composable
fun RequirementsGate(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Reads the system afresh on every call. Only `asked` is carried in, because nothing in the
    // system records whether the dialog was shown during this composition. With no activity found,
    // canAskAgain is false, so a refusal then counts as blocked.
    fun check(asked: Boolean): GateState {
        val activity = context.findActivity()
        return GateState(
            gateStatus(
                permissionsGranted = BlePermissions.allGranted(context),
                permissionsAsked = asked,
                canAskAgain = activity != null && BlePermissions.required.any {
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
                },
                bluetoothOn = context.getSystemService(BluetoothManager::class.java)
                    ?.adapter?.isEnabled == true,
                locationOn = context.getSystemService(LocationManager::class.java)
                    ?.let { LocationManagerCompat.isLocationEnabled(it) } == true,
            ),
            asked,
        )
    }
    var state by remember { mutableStateOf(check(asked = false)) }
    // Keeps the asked flag from the last state, so a resume after a refusal still reaches
    // PermissionsBlocked rather than NeedsPermissions.
    val recheck = { state = check(state.permissionsAsked) }
    // The callback ignores the returned grant map and re-reads the system, marking permissions as
    // asked from then on.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { state = check(asked = true) }
    // Turning Bluetooth or location on, or granting in app settings, happens in other activities
    // that report nothing back here; resuming is the signal to look again.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { recheck() }

    // If starting the enable request throws a RuntimeException, for example when no activity
    // handles it, the Bluetooth settings page opens instead.
    val openBluetooth = {
        try {
            context.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
        } catch (e: RuntimeException) {
            context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
        }
    }
    val copy = when (state.status) {
        GateStatus.Ok -> null
        GateStatus.NeedsPermissions -> GateCopy(
            S.gatePermissionsTitle,
            S.gatePermissionsDesc,
            S.gatePermissionsAction,
        ) { permissionLauncher.launch(BlePermissions.required) }
        GateStatus.PermissionsBlocked -> GateCopy(
            S.gatePermissionsTitle,
            S.gatePermissionsBlockedDesc,
            S.gatePermissionsBlockedAction,
        ) {
            // Opens this app's own details page, the only place left to grant a permission that
            // has been refused for good.
            context.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.packageName, null),
                ),
            )
        }
        // The action only turns on Bluetooth. On resume the status becomes LocationOff, so the
        // user is walked through the second switch.
        GateStatus.BluetoothAndLocationOff -> GateCopy(
            S.gateBothOffTitle,
            S.gateBothOffDesc,
            S.gateBluetoothAction,
            openBluetooth,
        )
        GateStatus.BluetoothOff -> GateCopy(
            S.gateBluetoothTitle,
            S.gateBluetoothDesc,
            S.gateBluetoothAction,
            openBluetooth,
        )
        GateStatus.LocationOff -> GateCopy(
            S.gateLocationTitle,
            S.gateLocationDesc,
            S.gateLocationAction,
        ) { context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
    }

    // The content is composed only while the status is Ok; a failure found on a later resume
    // replaces it with the gate.
    if (copy == null) content() else GateScreen(copy, recheck)
}

/** Permissions come first; once refused for good they can only be granted in settings. */
internal fun gateStatus(
    permissionsGranted: Boolean,
    permissionsAsked: Boolean,
    canAskAgain: Boolean,
    bluetoothOn: Boolean,
    locationOn: Boolean,
): GateStatus = when {
    // Before the first request the rationale check is also false, so the asked flag keeps a fresh
    // install at NeedsPermissions. Example: not granted, asked, no rationale gives
    // PermissionsBlocked; not granted and not asked gives NeedsPermissions.
    !permissionsGranted && permissionsAsked && !canAskAgain -> GateStatus.PermissionsBlocked
    !permissionsGranted -> GateStatus.NeedsPermissions
    !bluetoothOn && !locationOn -> GateStatus.BluetoothAndLocationOff
    !bluetoothOn -> GateStatus.BluetoothOff
    !locationOn -> GateStatus.LocationOff
    else -> GateStatus.Ok
}

@Composable
private fun GateScreen(copy: GateCopy, onRetry: () -> Unit) {
    AppBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = copy.title,
                color = AppColors.GreenDark,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                text = copy.description,
                modifier = Modifier.padding(top = 12.dp),
                color = AppColors.Charcoal.copy(alpha = 0.85f),
                fontSize = 16.sp,
                lineHeight = 23.sp,
                textAlign = TextAlign.Center,
            )
            if (copy.actionLabel != null && copy.onAction != null) {
                PrimaryButton(
                    label = copy.actionLabel,
                    onClick = copy.onAction,
                    modifier = Modifier.padding(top = 28.dp),
                )
            }
            // Retry re-reads the system without launching anything, for changes made while the
            // activity stayed resumed.
            TextButton(
                onClick = onRetry,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp).height(48.dp),
                colors = ButtonDefaults.textButtonColors(contentColor = AppColors.GreenDark),
                content = GateLabels.recheck,
            )
        }
    }
}
