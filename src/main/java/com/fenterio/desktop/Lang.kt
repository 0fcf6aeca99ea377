package com.fenterio.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale
import java.util.prefs.Preferences

/**
 * Язык UI: RU / EN. Живёт в реактивном состоянии и сохраняется в Preferences.
 * Без сохранённого выбора — EN, если язык системы не ru/uk/be/kk.
 */
object Lang {
    private val prefs = Preferences.userRoot().node(MeowConfig.PREFS)

    /**
     * A saved "lang" always wins, and any saved value other than "en" means RU.
     */
    var en: Boolean by mutableStateOf(
        prefs.get("lang", null)?.let { it == "en" }
            ?: !setOf("ru", "uk", "be", "kk").contains(Locale.getDefault().language),
    )
        private set

    fun toggle() {
        en = !en
        prefs.put("lang", if (en) "en" else "ru")
        // If flush fails, the toggle still applies for this run.
        runCatching { prefs.flush() }
    }
}
