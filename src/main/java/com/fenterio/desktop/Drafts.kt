package com.fenterio.desktop

import java.util.HashSet
import java.util.prefs.Preferences
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Per-conversation drafts, keyed by nick and stored in user preferences.
 * Writes are debounced so saving on every keystroke stays cheap.
 */
object Drafts {
    private val prefs = Preferences.userRoot().node("${MeowConfig.PREFS}/drafts")

    /**
     * Loads every stored draft at startup; if preferences can't be read, it starts with no drafts.
     */
    private val state = MutableStateFlow<Map<String, String>>(
        runCatching { prefs.keys().associateWith { k -> prefs.get(k, "") } }.getOrDefault(emptyMap()),
    )
    private val shown = MutableStateFlow(state.value)
    val all: StateFlow<Map<String, String>> = shown

    /**
     * Holds the keys changed since the last flush. It has its own lock because set and the writer
     * coroutine can run on different threads.
     */
    private val dirty = HashSet<String>()
    @Volatile
    private var writer: Job? = null

    fun key(nick: String): String = handle(nick).lowercase()

    fun get(nick: String): String = state.value[key(nick)].orEmpty()

    fun set(nick: String, text: String) {
        val k = key(nick)
        if (text.isBlank()) {
            // Clearing a draft that doesn't exist, or setting the same text again, returns before
            // any write is scheduled.
            if (k !in state.value) return
            state.value = state.value - k
        } else {
            if (state.value[k] == text) return
            state.value = state.value + (k to text)
        }
        synchronized(dirty) { dirty += k }
        // Debounced flush: `state` updates immediately, while `all` and the disk
        // write wait 600 ms after the last change. Stored drafts are capped at 4000 chars.
        writer?.cancel()
        writer = background.launch {
            delay(600)
            shown.value = state.value
            // Drained in one locked step, so keys added after this wait for the next flush.
            val touched = synchronized(dirty) { dirty.toList().also { dirty.clear() } }
            // Storage errors are dropped, and the drafts stay in memory.
            runCatching {
                touched.forEach { k ->
                    state.value[k]?.let { prefs.put(k, it.take(4000)) } ?: prefs.remove(k)
                }
                prefs.flush()
            }
        }
    }
}
