package com.oblaria.microbus.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * App colour palette: greens, golds, background tones, surfaces and text tones.
 */
object AppColors {
    // Greens.
    val GreenDark = Color(0xFF054239)
    val GreenMedium = Color(0xFFA5D6A7)
    val GreenLight = Color(0xFFE8F5E9)

    // Accents.
    val Gold = Color(0xFFB9A77A)
    /**
     * Lighter and darker variants of Gold.
     */
    val GoldLight = Color(0xFFEDEBE0)
    val GoldDark = Color(0xFF988561)
    val UmberLight = Color(0xFF6B1F2A)
    val ForestLight = Color(0xFF428177)

    // Background tones.
    val Cream = Color(0xFFF7F4EC)
    /**
     * Ivory is the screen background used by AppBackground.
     */
    val Ivory = Color(0xFFFAF8F2)

    // Surfaces.
    val White = Color(0xFFFFFFFF)
    val Black = Color(0xFF000000)

    // Text tones.
    val Grey = Color(0xFFBDBDBD)
    /**
     * Charcoal is also the base of Border.
     */
    val Charcoal = Color(0xFF3D3A3B)

    // Translucent charcoal for borders.
    val Border = Charcoal.copy(alpha = 0.12f)
}
