package com.oblaria.microbus.ui.theme

import androidx.compose.animation.core.animate
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import kotlin.math.max
import kotlin.math.min

/**
 * Connects a collapsing header to a list's scroll: dragging the list up
 * shrinks the header until it's fully collapsed, and dragging back down
 * expands it again (only once the list itself has scrolled back to the top).
 *
 * [rangePx] is the full distance the header spans between fully expanded
 * and fully collapsed.
 */
class CollapsingHeaderState(val rangePx: Float) {
    /** 0f = fully expanded, [rangePx] = fully collapsed. */
    var collapsePx by mutableFloatStateOf(0f)
        private set

    /**
     * Clamped so callers get 0..1 even if rangePx is zero, where the division would give NaN or
     * infinity.
     */
    val progress: Float get() = (collapsePx / rangePx).coerceIn(0f, 1f)

    val connection: NestedScrollConnection = object : NestedScrollConnection {
        // Content moving up (dragging the finger upward): collapse the
        // header first, before the list itself starts scrolling.
        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
            // Downward or zero movement passes through untouched, so the list scrolls first and
            // onPostScroll handles expansion.
            if (available.y >= 0f) return Offset.Zero
            // Clamps to the room left to collapse: with rangePx 200 and collapsePx 150, an
            // available -80 becomes -50, leaving -30 for the list.
            val delta = max(available.y, -(rangePx - collapsePx))
            collapsePx -= delta // delta < 0 here, so this grows collapsePx
            // Reports only the clamped amount as consumed, so the remainder still reaches the
            // list.
            return Offset(0f, delta)
        }

        // Content moving back down: only expand the header once the list
        // itself has already scrolled back to the top (i.e. whatever's
        // left over after onPreScroll, if anything).
        override fun onPostScroll(
            consumed: Offset,
            available: Offset,
            source: NestedScrollSource,
        ): Offset {
            if (available.y <= 0f) return Offset.Zero
            // Expansion never takes more than collapsePx, so collapsePx cannot drop below zero.
            val delta = min(available.y, collapsePx)
            collapsePx -= delta
            return Offset(0f, delta)
        }
    }

    /** Snap fully open/closed based on which side of halfway we're on. */
    suspend fun snap() {
        // Exactly halfway counts as collapsed: with rangePx 200, collapsePx 100 snaps to 200.
        val target = if (collapsePx < rangePx / 2f) 0f else rangePx
        // Skips starting an animation when already at the target.
        if (collapsePx == target) return
        animate(initialValue = collapsePx, targetValue = target) { value, _ -> collapsePx = value }
    }

    /** Always snap fully open. */
    suspend fun reset() {
        if (collapsePx == 0f) return
        animate(initialValue = collapsePx, targetValue = 0f) { value, _ -> collapsePx = value }
    }
}
