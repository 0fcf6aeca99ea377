package com.fenterio.desktop

import kotlinx.coroutines.flow.FlowCollector

/** Collects the server [Conversation] flow: sets the first-unread anchor the first time one is known,
 *  keeps what leaves the slice once older pages are held, stores each new value and reconciles it
 *  through `settle`. */
internal class ConversationCollector(private val controller: ChatController) : FlowCollector<Conversation> {
    override suspend fun emit(value: Conversation) {
        // Only the first nonzero firstUnread sets the anchor. Later emissions never move it, and
        // zero means not yet known.
        if (controller._unreadFrom.value == 0L && value.firstUnread != 0L) controller._unreadFrom.value = value.firstUnread
        // Once older pages are held, messages that leave the newest slice join them, so no gap
        // opens between the pages and the slice.
        val first = value.messages.firstOrNull()?.id
        if (first != null && controller.older.value.isNotEmpty()) controller.older.value =
            (controller.older.value + controller.server.value.messages.filter { it.id < first }).distinctBy { it.id }
        controller.server.value = value
        controller.settle(value)
    }
}
