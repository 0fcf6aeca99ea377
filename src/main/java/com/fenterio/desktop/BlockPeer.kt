package com.fenterio.desktop

import androidx.compose.runtime.MutableState

/** Блокирует ника на сервере; при успехе помечает peer заблокированным и обновляет store. */
internal suspend fun blockPeer(nick: String, store: Store, blocked: MutableState<Boolean>) {
    // Local state changes only when the server reports success, so a failed call leaves the UI as
    // it was.
    if (Net.block(nick, true)) { blocked.value = true; store.refresh() }
}
