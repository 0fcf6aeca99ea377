package com.fenterio.desktop

/** Удаляет ника из друзей. */
internal suspend fun removeFriend(nick: String) { Friends.act("remove", nick) }
