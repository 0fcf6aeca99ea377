package com.fenterio.desktop

import androidx.compose.runtime.MutableState

/** Пишет серверную пометку «проверен»; при успехе помечает peer соответственно [on]. */
internal suspend fun verifyPeer(nick: String, on: Boolean, verified: MutableState<Boolean>) {
    // Only the local flag changes, and only on success; no store refresh follows.
    if (Net.verify(nick, on)) verified.value = on
}
