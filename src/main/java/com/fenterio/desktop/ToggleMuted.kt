package com.fenterio.desktop

/** Инвертирует mute чата на сервере (chatPrefs) и обновляет store. */
internal suspend fun toggleMuted(nick: String, chat: ChatView, store: Store) {
    // The new value is the inverse of the cached chat.muted, so it toggles relative to the last
    // refreshed view.
    Net.chatPrefs(nick, muted = !chat.muted); store.refresh()
}
