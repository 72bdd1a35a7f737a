package com.oblaria.microbus.ui.theme

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat

/** Corner shape for cards. */
val CardShape: Shape = RoundedCornerShape(18.dp)

/** Corner shape for large cards. */
val LargeCardShape: Shape = RoundedCornerShape(22.dp)

/**
 * Fills the screen with the Ivory background and pads content by the safe-drawing insets, so the
 * colour extends under system bars while content stays clear of them.
 */
@Composable
fun AppBackground(
    modifier: Modifier = Modifier,
    // When false, only the horizontal and bottom safe-drawing insets are applied.
    applyTopInset: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Either all safe-drawing insets, or only the horizontal and bottom ones (no top pad).
    val insets = if (applyTopInset) {
        Modifier.safeDrawingPadding()
    } else {
        // The top inset is left off, so content can start under the status bar.
        Modifier.windowInsetsPadding(
            WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom),
        )
    }
    // The background is drawn before the inset padding, so it also covers the inset area.
    Box(modifier = modifier.fillMaxSize().background(AppColors.Ivory)) {
        Box(modifier = Modifier.fillMaxSize().then(insets)) {
            content()
        }
    }
}

// Sets whether the status bar draws dark icons.
@Composable
fun StatusBarIcons(darkIcons: Boolean) {
    val view = LocalView.current
    // Layout previews have no real window, so nothing is changed there.
    if (view.isInEditMode) return
    // Keyed on darkIcons, so the icon style is set again whenever the value changes.
    DisposableEffect(darkIcons) {
        // The view's context may be a wrapper, so it is unwrapped to reach the Activity that owns
        // the window.
        val window = view.context.findActivity()?.window
        if (window != null) {
            WindowCompat.getInsetsController(window, view).apply {
                isAppearanceLightStatusBars = darkIcons
            }
        }
        // Nothing is restored on dispose; the last value set stays in effect.
        onDispose { }
    }
}

// Unwraps context wrappers until an Activity is found.
internal tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
