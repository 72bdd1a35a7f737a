package com.oblaria.microbus.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.oblaria.microbus.ui.theme.AppColors

// Shared composable lambdas used by the settings screen; the keys identify each lambda's composition group.
@Suppress("UNCHECKED_CAST")
internal object SettingsDialogContent {
    /**
     * Held once in this object and reused, so each recomposition passes the same lambda instance.
     */
    internal val unsyncedCancelLabel: @Composable RowScope.() -> Unit = {
            // Color comes from LocalContentColor, so the text follows whatever content color the
            // enclosing row's caller provides.
            Text(
                text = "\u0625\u0644\u063a\u0627\u0621",
                color = LocalContentColor.current,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
    }

    /**
     * Built through composableLambdaInstance with a fixed integer key, not a plain lambda literal.
     * The key identifies this lambda's composition group, so it must stay unique within this
     * object; changing it gives the lambda a new group identity. The cast back to the function
     * type is what the object's UNCHECKED_CAST suppression covers.
     */
    internal val logoutIcon: @Composable () -> Unit = composableLambdaInstance(
        -305548733,
        false,
        @Composable fun() {
            // With a null contentDescription, accessibility services read no label for this icon.
            Icon(
                imageVector = Icons.AutoMirrored.Rounded.Logout,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = AppColors.UmberLight,
            )
        }
    ) as @Composable () -> Unit

    /**
     * Same text as unsyncedCancelLabel, but a separate instance.
     */
    internal val signOutCancelLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "\u0625\u0644\u063a\u0627\u0621",
                color = LocalContentColor.current,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
    }
}
