/*
 * Fixed dp sizes for three button tiers and icon tiles.
 */
package com.oblaria.microbus.ui.theme

import androidx.compose.ui.unit.dp

/** Fixed component sizes. */
object Sizes {
    val button = 56.dp
    val buttonBig = 64.dp
    val buttonHero = 80.dp
    val iconTile = 40.dp
}
