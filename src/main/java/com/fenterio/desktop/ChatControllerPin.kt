package com.fenterio.desktop

/** Pin or unpin a message, then refresh the store. */
internal class ChatControllerPin(
    private val controller: ChatController,
    private val id: Long,
    private val pin: Boolean,
) {
    suspend operator fun invoke() {
        // If this call throws, the store is not refreshed.
        Net.pin(id, pin)
        controller.store.refresh()
    }
}
