/*
 * Opens a discussion chat for the conversation's peer, refreshes the store and jumps to the
 * message's thread, or shows a toast on failure.
 */
package com.fenterio.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class OpenDiscussionAction(
    private val store: Store,
    private val onOpenAt: (String, Long) -> Unit,
    private val m: UiMsg,
    private val conv: State<Conversation>,
    private val peer: String,
    private val toast: MutableState<String?>
) {
    suspend operator fun invoke() {
        // Falls back to the given peer when the conversation's peer is empty.
        val target = conv.value.peer.ifEmpty { peer }
        val chatId = Net.openDiscussion(target)
        if (chatId != null) {
            store.refresh()
            onOpenAt(chatId, m.thread)
        } else toast.value = tr("Не удалось открыть обсуждение")
    }
}
