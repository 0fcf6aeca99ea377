package com.fenterio.desktop

import androidx.compose.runtime.MutableState

/** Снимает блокировку с ника; при успехе помечает peer разблокированным и обновляет store. */
internal suspend fun unblockPeer(nick: String, store: Store, blocked: MutableState<Boolean>) {
    // The block flag clears only on server success; a failed call leaves it set.
    if (Net.block(nick, false)) { blocked.value = false; store.refresh() }
}
