package com.oblaria.microbus.ui.theme

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Helpers para el header colapsable tipo "Chrome".
 */

/** Reinicia el header cada vez que cambia [key]. */
@Composable
fun ResetCollapsingHeaderOn(state: CollapsingHeaderState, key: Any?) {
    LaunchedEffect(key) { state.reset() }
}

/** Crea y recuerda el estado del header; la altura se convierte a píxeles. */
@Composable
fun rememberCollapsingHeaderState(headerHeight: Dp = 140.dp): CollapsingHeaderState {
    // The height is converted with the current density, and remember is keyed on the pixel value,
    // so a density change creates a new state.
    val heightPx = with(LocalDensity.current) { headerHeight.toPx() }
    return remember(heightPx) { CollapsingHeaderState(heightPx) }
}

/** Al terminar el scroll, ajusta el header con [CollapsingHeaderState.snap]. */
@Composable
fun SnapCollapsingHeader(state: CollapsingHeaderState, list: LazyListState) {
    // Keyed on isScrollInProgress, this effect restarts whenever scrolling starts or stops, and it
    // snaps only when scrolling has stopped.
    LaunchedEffect(list.isScrollInProgress) {
        if (!list.isScrollInProgress) {
            state.snap()
        }
    }
}

/** Muestra u oculta el bloque según el progreso del header colapsable. */
fun Modifier.collapsible(progress: () -> Float): Modifier = this
    .graphicsLayer { alpha = (1f - progress() * 1.5f).coerceIn(0f, 1f) }
    .clipToBounds()
    .layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        // The reported height shrinks with progress while the child keeps its full size;
        // clipToBounds hides the overflow. For example, 100 px at progress 0.5 gives 50 px.
        val h = (placeable.height * (1f - progress())).roundToInt()
        layout(placeable.width, h) { placeable.placeRelative(0, 0) }
    }

/** Lo opuesto a [collapsible]: aparece a medida que el header se cierra. */
fun Modifier.revealOnCollapse(progress: () -> Float): Modifier = this
    .graphicsLayer { alpha = ((progress() - 0.4f) / 0.6f).coerceIn(0f, 1f) }
    .clipToBounds()
    .layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        // This mirrors collapsible: at progress 0.4 the height is 40% of the child, but alpha is
        // still 0 until progress passes 0.4.
        val h = (placeable.height * progress()).roundToInt()
        layout(placeable.width, h) { placeable.placeRelative(0, 0) }
    }

/** Escala el bloque mientras el header se cierra. */
fun Modifier.scaleWithCollapse(progress: () -> Float, minScale: Float): Modifier =
    this
        .layout { measurable, constraints ->
            val placeable = measurable.measure(constraints)
            // Layout and graphicsLayer compute the same scale, so the reserved space matches the
            // drawn size. For example, with minScale 0.6 at progress 0.5 the scale is 0.8.
            val scale = lerp(1f, minScale, progress())
            layout(placeable.width, (placeable.height * scale).roundToInt()) {
                placeable.place(0, 0)
            }
        }
        .graphicsLayer {
            val scale = lerp(1f, minScale, progress())
            scaleX = scale
            scaleY = scale
            // The pivot is the top-right corner, so the block shrinks toward the top right.
            transformOrigin = TransformOrigin(1f, 0f)
        }
