package com.fenterio.desktop

import androidx.compose.runtime.MutableState

/**
 * A null result changes nothing; otherwise opens the chat and clears profileOf.
 */
internal suspend fun resolveProfileNick(
    nick: String,
    peer: MutableState<String?>,
    jump: MutableState<Long>,
    profileOf: MutableState<String?>,
) {
    // The first character of the nick is a prefix and is not part of the lookup
    Net.resolve(nick.drop(1))?.let { peer.value = it; jump.value = 0; profileOf.value = null }
}
