package com.fenterio.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.prefs.Preferences

// Appearance state: light/dark and the festive theme, kept in java.util.prefs so the user's
// choice survives a relaunch. `mix` tracks the theme as a number (0 dark -> 1 light) and
// `festiveMix` does the same for the festive backdrop, so both can be eased when the mode flips.
object MeowPalette {
    private val prefs: Preferences = Preferences.userRoot().node(MeowConfig.PREFS)
    /**
     * The fenterio.light property overrides the stored choice at launch only. set() still writes to
     * prefs.
     */
    var light: Boolean by mutableStateOf(
        System.getProperty("fenterio.light")?.toBoolean() ?: prefs.getBoolean("light", false)
    )
        private set
    var mix by mutableFloatStateOf(if (light) 1.0f else 0.0f)
    /**
     * season() always returns false, so festive starts off whatever new_year holds.
     */
    var festive: Boolean by mutableStateOf(season() && prefs.getBoolean("new_year", true))
        private set
    var festiveMix by mutableFloatStateOf(if (festive) 1.0f else 0.0f)

    // Switches light mode and persists it; `instant` also jumps `mix` to the end value.
    fun set(on: Boolean, instant: Boolean = false) {
        light = on
        // Without instant, mix keeps its old value so the UI can ease it toward the new end.
        if (instant) mix = if (on) 1.0f else 0.0f
        prefs.putBoolean("light", on)
        // A failed flush is ignored, and the in-memory value stays set.
        runCatching { prefs.flush() }
    }

    fun season(): Boolean = false

    // The slider position: 0 = festive, 1 = dark, 2 = light (festive only in season).
    val mode: Int get() = if (festive) 0 else if (light) 2 else 1
    fun setMode(m: Int) {
        // Outside the season, mode 0 lands on dark. Any value other than 0 or 2 also means dark.
        festive = m == 0 && season()
        prefs.putBoolean("new_year", festive)
        set(m == 2)
    }

    // The header button: festive -> dark -> light -> festive (dark again off-season).
    fun next() = setMode(when (mode) { 0 -> 1; 1 -> 2; else -> if (season()) 0 else 1 })
}
