/*
 * Sends a friend request, shows the reply as a translated status in note, then clears nick.
 */
package com.fenterio.desktop

import androidx.compose.runtime.MutableState

internal suspend fun sendFriendRequest(toNick: String, note: MutableState<String>, nick: MutableState<String>) {
            note.value = when (Friends.act("request", toNick)) {
                "sent" -> tr("Запрос отправлен")
                "already" -> tr("Уже в друзьях")
                "friends" -> tr("Теперь вы друзья")
                // A null reply is reported as an unknown player.
                null -> tr("Игрок не найден")
                else -> tr("Готово")
            }
            nick.value = ""
        
}
