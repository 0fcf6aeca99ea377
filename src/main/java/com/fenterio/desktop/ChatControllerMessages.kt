package com.fenterio.desktop

// Conversation + pending + reactions/hidden/edits → UiMsg list: merges older pages with the
// newest slice, drops hidden messages, overlays the per-message overrides and appends pending
// rows not yet delivered.
internal class ChatControllerMessages(
    private val conv: Conversation,
    private val pend: List<UiMsg>,
    private val old: List<MsgView>,
    private val overrides: Triple<Map<Long, String>, Set<Long>, Map<Long, String>>,
) {
    /**
     * Older pages are merged under the newest slice, hidden messages are dropped, per-message
     * overrides are applied, and undelivered pending rows are appended.
     */
    operator fun invoke(): List<UiMsg> {
        val (reacts, hidden, edited) = overrides
        // With no conversation messages the bound is Long.MAX_VALUE, so every older-page message
        // is kept.
        val newest = conv.messages.firstOrNull()?.id ?: Long.MAX_VALUE
        // Keep only older-page messages not covered by the newest slice.
        val olderPart = old.filter { m -> m.id < newest }
        val convMessages = olderPart + conv.messages
        // Pending rows with sentAs 0 have no server id yet and cannot be matched. This maps server
        // id to pending id.
        val sentKeys = pend.filter { it.sentAs != 0L }.associate { it.sentAs to it.id }
        val converted = convMessages
            .filter { it.id !in hidden }
            .map { m ->
                var u = ui(m)
                // A delivered message takes the pending row's id as its sentAs, linking the two.
                sentKeys[m.id]?.let { u = u.copy(sentAs = it) }
                // The edited flag is set only when the override text differs from the current
                // body.
                edited[m.id]?.let { e -> if (e != u.body) u = u.copy(body = e, edited = true) }
                reacts[m.id]?.let { emoji -> u = u.copy(reactions = withMine(u.reactions, emoji)) }
                u
            }
        // Drop pending rows already delivered into the conversation (matched by sentAs).
        val convIds = conv.messages.mapTo(HashSet()) { it.id }
        // A pending row is dropped only when its sentAs is in the newest slice, not in older
        // pages.
        val shown = converted + pend.filter { !(it.sentAs != 0L && it.sentAs in convIds) }
        // In a channel my own posts are shown as channel posts rather than as mine.
        return if (conv.channel) shown.map { if (it.mine) it.copy(mine = false, asChannel = true) else it } else shown
    }
}
