package com.oblaria.microbus.ui.theme

import androidx.compose.ui.unit.dp

/** The repo's recurring corner radii. */
object Radii {
    /**
     * Cards and dialogs share this radius.
     */
    val card = 20.dp
    val field = 14.dp
    val button = 14.dp
    val buttonBig = 18.dp
    val chip = 12.dp
    val sheet = 24.dp
}
