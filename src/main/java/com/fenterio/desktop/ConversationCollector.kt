package com.fenterio.desktop

import kotlinx.coroutines.flow.FlowCollector

/** Collects the server [Conversation] flow: sets the first-unread anchor the first time one is known,
 *  stores each new value and reconciles it through `settle`. */
internal class ConversationCollector(private val controller: ChatController) : FlowCollector<Conversation> {
    override suspend fun emit(value: Conversation) {
        // Only the first nonzero firstUnread sets the anchor. Later emissions never move it, and
        // zero means not yet known.
        if (controller._unreadFrom.value == 0L && value.firstUnread != 0L) controller._unreadFrom.value = value.firstUnread
        controller.server.value = value
        controller.settle(value)
    }
}
