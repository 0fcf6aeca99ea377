package com.fenterio.desktop

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow

/**
 * Holds what the last replies said, so each poll can resume from the
 * revision the server sent last. Everything `known` here is "as of the last
 * reply".
 */
class Store {
    private val mutationVersion = AtomicLong()
    @Volatile
    private var lastChats: List<ChatView>? = null
    private val lastConv = HashMap<String, Conversation>()

    // Null until the server's first reply, which may itself be an empty list.
    private val _known = MutableStateFlow<List<ChatView>?>(null)
    val known: StateFlow<List<ChatView>?> = _known

    // A kick skips whatever is left of the watch's wait, so the next poll
    // runs right away.
    private val chatKick = Channel<Unit>(capacity = Channel.CONFLATED)
    private val convKick = Channel<Unit>(capacity = Channel.CONFLATED)

    /** Wakes both watches now instead of after their timeouts. */
    fun refresh() {
        // Conflated channels merge repeated kicks into one pending wake, and `trySend` never
        // suspends.
        chatKick.trySend(Unit)
        convKick.trySend(Unit)
    }

    /**
     * Opening a chat gets the conversation now, from memory if we have it,
     * before asking the network. Then it watches what is open.
     *
     * When the server answers `same: true`, the messages and pinned message
     * already held are carried over into the emitted conversation.
     */
    fun conversation(nick: String): Flow<Conversation> = flow {
        emit(lastConv[nick] ?: Conversation(nick))
        while (true) {
            val have = lastConv[nick]
            // Snapshot before asking, so a reply that was already in flight when forget,
            // messagesDeleted or clear ran is dropped rather than undoing that edit.
            val version = mutationVersion.get()
            // Echo the revision this chat's last reply carried.
            Net.conversation(nick, rev = have?.rev.orEmpty())?.let { got ->
                if (version != mutationVersion.get()) return@let
                // `same: true` means nothing changed since `rev`, so the reply's messages are not
                // used and the held messages and pin are kept.
                val conv = if (got.same && have != null)
                    got.copy(messages = have.messages, pinned = have.pinned)
                else got
                lastConv[nick] = conv
                emit(conv)
            }
            // Waits up to 1500 ms, or less if a kick arrives.
            withTimeoutOrNull(1500) { convKick.receive() }
        }
    }.distinctUntilChanged()

    suspend fun older(nick: String, before: Long): List<MsgView>? =
        Net.conversation(nick, before = before)?.messages

    suspend fun search(q: String): List<String>? = Net.search(q)

    /** Your message comes back for you to append, and the next poll is
     *  forced so the watches pick up the server's state. */
    suspend fun send(nick: String, text: String, replyTo: Long = 0, media: String = ""): MsgView? {
        val view = Net.send(nick, text.trim(), replyTo, media)
        refresh()
        return view
    }

    fun forget(nick: String) {
        mutationVersion.incrementAndGet()
        val current = lastConv[nick] ?: Conversation(nick)
        // An empty `rev` makes the next poll fetch this conversation in full instead of resuming.
        lastConv[nick] = current.copy(messages = emptyList(), pinned = null, rev = "")
        // Direct chats with this nick are removed, case-insensitively; a group with the same nick
        // stays, with its preview emptied.
        lastChats = lastChats
            ?.filterNot { it.nick.equals(nick, true) && !it.group }
            ?.map { if (it.nick.equals(nick, true)) it.withPreview(emptyList()) else it }
        _known.value = lastChats
    }

    fun messagesDeleted(ids: List<Long>) {
        mutationVersion.incrementAndGet()
        val removed = ids.toSet()
        // Only conversations holding at least one deleted id are rewritten and re-fetched.
        val changedNicks = lastConv.filterValues { conversation ->
            conversation.messages.any { it.id in removed }
        }.keys.toList()
        for (nick in changedNicks) {
            val current = lastConv.getValue(nick)
            lastConv[nick] = current.copy(
                messages = current.messages.filterNot { it.id in removed },
                pinned = current.pinned?.takeIf { it.id !in removed },
                rev = "",
            )
        }
        lastChats = lastChats?.map { chat ->
            val nick = changedNicks.firstOrNull { it.equals(chat.nick, true) }
            // The preview is rebuilt from the messages left after the deletion.
            if (nick == null) chat else chat.withPreview(lastConv.getValue(nick).messages)
        }
        _known.value = lastChats
        refresh()
    }

    fun clear() {
        mutationVersion.incrementAndGet()
        lastChats = null
        lastConv.clear()
        _known.value = null
    }

    /**
     * The chat list, as a watch. Opening draws from the last reply rather
     * than from nothing.
     */
    fun chats(): Flow<List<ChatView>> = channelFlow {
        // Start relaying before seeding, so the value from the last reply is sent before the first
        // poll returns.
        launch { _known.collect { send(it.orEmpty()) } }
        lastChats?.let { _known.value = it }
        var rev = ""
        while (true) {
            val version = mutationVersion.get()
            // A failed read is not an empty list: keep what is drawn and
            // let the watch keep trying.
            Net.chatsSince(if (lastChats != null) rev else "")?.let { (fresh, newRev) ->
                if (version != mutationVersion.get()) {
                    // A discarded reply's revision is not kept, so the next poll asks for the full
                    // list again.
                    rev = ""
                    return@let
                }
                rev = newRev
                if (fresh != null) {
                    lastChats = fresh
                    _known.value = fresh
                }
            }
            // Waits up to 2000 ms, or less if a kick arrives.
            withTimeoutOrNull(2000) { chatKick.receive() }
        }
    }.distinctUntilChanged()
}
