/*
 * Defines the app's Material 3 look: a font family, color schemes, corner shapes and a typography
 * set, all combined by MicrobusTheme. MicrobusTheme first forces a right-to-left layout direction
 * and then hands the light colors, the shapes and a freshly built typography to MaterialTheme,
 * which makes them available to everything inside content. The typography is derived from the
 * Material defaults, with every text style switched to the Al Qamra family.
 */
package com.oblaria.microbus.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblaria.microbus.R

// Arabic typeface: Al Qamra, in normal and bold weights.
val AlQamra = FontFamily(
    Font(R.font.al_qamra, weight = FontWeight.Normal),
    Font(R.font.al_qamra_bold, weight = FontWeight.Bold),
)

// Only the light scheme is applied by MicrobusTheme.
private val LightScheme = lightColorScheme(
    primary = AppColors.GreenDark,
    onPrimary = AppColors.White,
    secondary = AppColors.Gold,
    onSecondary = AppColors.GreenDark,
    background = AppColors.Cream,
    onBackground = AppColors.GreenDark,
    surface = AppColors.White,
    onSurface = AppColors.GreenDark,
    error = AppColors.UmberLight,
)

/**
 * Sets only primary, onPrimary, secondary and error; every other color role keeps the
 * darkColorScheme default.
 */
private val DarkScheme = darkColorScheme(
    primary = AppColors.GreenDark,
    onPrimary = AppColors.White,
    secondary = AppColors.Gold,
    error = AppColors.UmberLight,
)

/**
 * Corner radii grow from 10dp to 28dp by size; extraSmall is not given, so it keeps the Material
 * default.
 */
private val AppShapes = Shapes(
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

/**
 * Keeps each default style's size, line height and weight and only swaps the font family;
 * labelLarge alone is also overridden, ending up 15sp bold in Al Qamra.
 */
private fun typo(): Typography {
    val base = Typography()
    return Typography(
        displayLarge = base.displayLarge.al(),
        displayMedium = base.displayMedium.al(),
        displaySmall = base.displaySmall.al(),
        headlineLarge = base.headlineLarge.al(),
        headlineMedium = base.headlineMedium.al(),
        headlineSmall = base.headlineSmall.al(),
        titleLarge = base.titleLarge.al(),
        titleMedium = base.titleMedium.al(),
        titleSmall = base.titleSmall.al(),
        bodyLarge = base.bodyLarge.al(),
        bodyMedium = base.bodyMedium.al(),
        bodySmall = base.bodySmall.al(),
        labelLarge = base.labelLarge.al().copy(fontSize = 15.sp, fontWeight = FontWeight.Bold),
        labelMedium = base.labelMedium.al(),
        labelSmall = base.labelSmall.al(),
    )
}

private fun TextStyle.al(): TextStyle = copy(fontFamily = AlQamra)

// Forces a right-to-left layout for everything inside the theme.
@Composable
fun MicrobusTheme(content: @Composable () -> Unit) {
    // Provided outside MaterialTheme so the Rtl direction reaches every composable in content,
    // whatever the device locale is.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        MaterialTheme(
            colorScheme = LightScheme,
            shapes = AppShapes,
            typography = typo(),
            content = content,
        )
    }
}
