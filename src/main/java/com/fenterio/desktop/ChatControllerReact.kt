package com.fenterio.desktop

/** Add/remove my emoji on a message; roll back the optimistic override if the server refuses. */
internal class ChatControllerReact(
    private val m: UiMsg,
    private val next: String,
    private val controller: ChatController,
) {
    suspend operator fun invoke() {
        val ok = Net.react(m.id, next)
        // On refusal only this message's override is removed. On success the store is reloaded
        // instead.
        if (!ok) controller.myReaction.value = controller.myReaction.value - m.id
        else controller.store.refresh()
    }
}
