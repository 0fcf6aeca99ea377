/*
 * Renders either the settings pane or the left pane, chosen by isSettings, and wires their
 * callbacks to shared mutable states. Choosing a nick sets peer and resets jump to 0, while the
 * nick-and-id callback sets peer and sets jump to that id.
 */
package com.fenterio.desktop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class HomePaneContent(
    private val store: Store,
    private val chats: State<List<ChatView>>,
    private val myNick: String,
    private val peer: MutableState<String?>,
    private val jump: MutableState<Long>,
    private val showSettings: MutableState<Boolean>,
    private val openProfile: (String) -> Unit,
    private val onLogout: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, isSettings: Boolean) {
        if (isSettings) {
            // Each callback is wrapped in remember, so the same lambda instance survives
            // recomposition instead of being rebuilt on every call.
            SettingsPane(myNick, remember { { showSettings.value = false } }, onLogout)
        } else LeftPane(
            store, chats.value, peer.value,
            remember { { n: String -> peer.value = n; jump.value = 0L } },
            myNick,
            remember { { showSettings.value = true } },
            remember { { n: String, id: Long -> peer.value = n; jump.value = id } },
            openProfile,
        )
    }
}
