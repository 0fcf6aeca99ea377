/*
 * Keeps the login token, nickname and user settings in a per-user preferences node. load copies a
 * stored token into Net.token before returning the nickname, and save and clear write or erase
 * both. textSize and doodles are Compose state mirrored to the store, so reading them recomposes
 * the UI.
 */
package com.fenterio.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.prefs.Preferences

object Session {
    private val prefs = Preferences.userRoot().node(MeowConfig.PREFS)

    // System properties take precedence over the stored values.
    fun load(): String? {
        val token = System.getProperty("fenterio.token") ?: prefs.get("token", "")
        // An empty token means no saved session, so null is returned and Net.token is left
        // unchanged.
        if (token.isEmpty()) return null
        Net.token = token
        return System.getProperty("fenterio.nick") ?: prefs.get("nick", "")
    }

    fun save(nick: String) {
        prefs.put("token", Net.token)
        prefs.put("nick", nick)
        // A failed flush is swallowed, not thrown.
        runCatching { prefs.flush() }
    }

    var notify: Boolean
        get() = prefs.getBoolean("notify", true)
        set(v) { prefs.putBoolean("notify", v) }

    var preview: Boolean
        get() = prefs.getBoolean("preview", true)
        set(v) { prefs.putBoolean("preview", v) }

    var textSize by mutableFloatStateOf(prefs.getFloat("textSize", 15f))
        private set
    fun changeTextSize(v: Float) {
        textSize = v
        prefs.putFloat("textSize", v)
        runCatching { prefs.flush() }
    }

    /**
     * Kept only in memory, so it resets to true on every start.
     */
    @Volatile var animatedAvatar = true

    var doodles by mutableStateOf(prefs.getBoolean("doodles", true))
        private set
    fun changeDoodles(v: Boolean) {
        doodles = v
        prefs.putBoolean("doodles", v)
        runCatching { prefs.flush() }
    }

    var name: String
        get() = prefs.get("name", "")
        set(v) { prefs.put("name", v) }

    fun clear() {
        Net.token = ""
        prefs.remove("token"); prefs.remove("nick")
        runCatching { prefs.flush() }
    }
}
