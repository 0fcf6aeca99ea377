package com.fenterio.desktop

/** Пишет флаг mute чата на сервер (инверсия on→muted) и обновляет store. */
private suspend fun setMutedPref(nick: String, on: Boolean, store: Store) {
    // The server stores muted, so on=true sends muted=false; the refresh follows whatever the call
    // returns.
    Net.chatPrefs(nick, muted = !on); store.refresh()
}
