package com.fenterio.desktop

import androidx.compose.ui.geometry.Offset
import java.awt.Window

/** Holds the host window and switches the palette mode. */
object ThemeReveal {
    var window: Window? = null

    /**
     * Switch the palette instantly. `from`, `canvasW` and `canvasH` are accepted but unused.
     * `to == -1` cycles to the next mode; otherwise mode `to` is set.
     */
    fun toggle(from: Offset, canvasW: Float, canvasH: Float, to: Int = -1) {
        // Any negative `to`, not just -1, cycles to the next mode.
        if (to >= 0) MeowPalette.setMode(to) else MeowPalette.next()
    }
}
