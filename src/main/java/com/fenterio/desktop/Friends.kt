/*
 * Holds the latest friends snapshot from Net in a StateFlow. The snapshot is refreshed every 8
 * seconds by poll and after each friend action, and stateOf classifies a nick against it.
 */
package com.fenterio.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Друзья: список + входящие + отправленные заявки. */
object Friends {
    private val _state = MutableStateFlow(FriendsView())
    val state: StateFlow<FriendsView> = _state

    var open by mutableStateOf(false)

    /**
     * A null reply keeps the previous snapshot rather than clearing it.
     */
    suspend fun refresh() { Net.friends()?.let { _state.value = it } }

    suspend fun poll() {
        while (true) { refresh(); delay(8000) }
    }

    suspend fun act(act: String, nick: String): String? {
        val err = Net.friendAct(act, nick)
        // Refreshes whether or not the action returned an error.
        refresh()
        return err
    }

    /** Где находится ник относительно меня: none / friend / sent / asks. */
    fun stateOf(nick: String): String {
        val s = _state.value
        // Checks run in order, so a nick in several lists reports friend first, then sent;
        // matching ignores case.
        return when {
            s.friends.any { it.nick.equals(nick, true) } -> "friend"
            s.outgoing.any { it.nick.equals(nick, true) } -> "sent"
            s.incoming.any { it.nick.equals(nick, true) } -> "asks"
            else -> "none"
        }
    }
}
