package com.fenterio.desktop

/** Удаляет ника из друзей. */
private suspend fun removeFriend(nick: String) { Friends.act("remove", nick) }
