package com.fenterio.desktop

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** One conversation: the server's slice, our pending sends and the local
 *  overrides merged into one list, plus the composer and selection state. */
class ChatController(
    internal val store: Store,
    private val peer: String,
    private val scope: CoroutineScope,
) {
    internal val server = MutableStateFlow(Conversation(peer))
    val conversation: StateFlow<Conversation> = server

    /** Our queued sends addressed to this conversation. */
    private val pending: Flow<List<UiMsg>> =
        combine(Outbox.items, server) { items, conv ->
            items.filter { it.peer.equals(peer, true) || it.peer.equals(conv.peer, true) }
                .map { ui(it) }
        }

    /** Bubbles playing their exit animation. */
    internal val _dying = MutableStateFlow(setOf<Long>())
    val dying: StateFlow<Set<Long>> = _dying.asStateFlow()

    internal val older = MutableStateFlow<List<MsgView>>(emptyList())
    private var olderDone = false
    /** Re-entrancy guard for the pager, separate from `olderDone`. */
    private var loadingOlder = false

    /** messageId → the emoji we picked, until the server reflects it. */
    internal val myReaction = MutableStateFlow(emptyMap<Long, String>())
    /** Deleted ids, hidden until the server drops them. */
    internal val gone = MutableStateFlow(setOf<Long>())
    /** messageId → the body we edited to (shown before the echo lands). */
    internal val edits = MutableStateFlow(emptyMap<Long, String>())

    private val local = combine(myReaction, gone, edits) { r, g, e -> combineLocal(r, g, e) }

    /** The merged list every screen renders. */
    val messages: StateFlow<List<UiMsg>> =
        combine(server, pending, older, local) { conv, own, before, overrides ->
            ChatControllerMessages(conv, own, before, overrides)()
        }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    internal val _unreadFrom = MutableStateFlow(0L)
    val unreadFrom: StateFlow<Long> = _unreadFrom.asStateFlow()

    /** At most one of each; the Composer shows the matching strip. */
    private val _replyTo    = MutableStateFlow<UiMsg?>(null)
    val replyTo: StateFlow<UiMsg?> = _replyTo.asStateFlow()
    /** A message the composer is re-writing (not quoting). */
    private val _editing    = MutableStateFlow<UiMsg?>(null)
    val editing: StateFlow<UiMsg?> = _editing.asStateFlow()

    private val _draft              = MutableStateFlow(Drafts.get(peer))
    val draft: StateFlow<String> = _draft.asStateFlow()

    private val _selected = MutableStateFlow(setOf<Long>())
    val selected: StateFlow<Set<Long>> = _selected.asStateFlow()

    /** Pulse-highlight target. */
    private val _flash = MutableStateFlow(0L)
    val flash: StateFlow<Long> = _flash.asStateFlow()

    /** In-chat search: null = closed, "" = open. */
    private val _search = MutableStateFlow<String?>(null)
    val search: StateFlow<String?> = _search.asStateFlow()
    /** Ids of the messages matching the search; `hit` indexes this. */
    val hits: StateFlow<List<Long>> = combine(_search, messages) { q, all ->
        matchingIds(q, all)
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())
    private val _hit = MutableStateFlow(0)
    val hit: StateFlow<Int> = _hit.asStateFlow()

    private var lastTyping = 0L
    private var seq = 0

    init {
        scope.launch {
            store.conversation(peer).collect(ConversationCollector(this@ChatController))
        }
    }

    /** Drops local overrides the server copy now reflects. */
    internal fun settle(conv: Conversation) {
        val byId = conv.messages.associateBy { it.id }
        if (myReaction.value.isNotEmpty()) {
            myReaction.value = myReaction.value.filter { (id, e) ->
                val m = byId[id]
                // An override is kept only while the server's own reaction still differs. A
                // removal ("") settles once the server shows no reaction of ours. A message
                // missing from the server copy drops its override.
                m != null && (m.reactions.firstOrNull { it.mine }?.emoji ?: "") != e
            }
        }
        if (gone.value.isNotEmpty()) {
            // A deleted id stays hidden only while the server still lists it.
            gone.value = gone.value.filter { byId.containsKey(it) }.toSet()
        }
        if (edits.value.isNotEmpty()) {
            // An edit override lives until the server body matches it. If the message is no longer
            // in the server copy, the override is dropped.
            edits.value = edits.value.filter { (id, body) ->
                byId[id]?.let { it.body != body } ?: false
            }
        }
    }

    /**
     * The server's spelling of the peer name is preferred. The constructor value is used only
     * while that name is empty.
     */
    internal val to: String
        get() = server.value.peer.ifEmpty { peer }

    fun onDraft(text: String) {
        _draft.value = text
        // While editing, keystrokes are not saved to Drafts, so the draft from before the edit can
        // be restored afterwards.
        if (_editing.value == null) Drafts.set(peer, text)
        val now = System.currentTimeMillis()
        // Typing notices are throttled to one every 3500 ms, and only for non-blank text.
        if (text.isNotBlank() && now - lastTyping > 3500L) {
            lastTyping = now
            scope.launch { Net.typing(to) }
        }
    }

    /** Negative ids mark local rows that have no server id yet. */
    internal fun tempId(): Long = -(System.currentTimeMillis() * 1000 + seq++ % 1000)

    internal fun takeComposer(): Pair<String, UiMsg?> {
        val caption = _draft.value.trim()
        _draft.value = ""
        Drafts.set(peer, "")
        // Resetting lastTyping lets the next keystroke send a typing notice immediately.
        lastTyping = 0L
        val reply = _replyTo.value
        _replyTo.value = null
        return caption to reply
    }

    fun send() {
        val body = _draft.value.trim()
        // While editing, send always goes to finishEdit, even with an empty body. finishEdit
        // decides whether the body is acceptable.
        _editing.value?.let {
            finishEdit(it, body)
            return
        }
        if (body.isEmpty()) return
        // The caption returned here is ignored, because body was already read above. takeComposer
        // is called to clear the draft and the reply.
        val reply = takeComposer().second
        Outbox.add(Outgoing(tempId(), to, body, reply?.id ?: 0L, reply?.quote(), "", "", "", "",
            0, 0, 0, 0L, System.currentTimeMillis()))
    }

    fun sendPhoto(photo: PreparedPhoto) {
        val id = tempId()
        val dir = Outbox.dir
        dir.mkdirs()
        val file = File(dir, "photo$id")
        // No Outbox entry is created unless its file was written, and the caption and reply stay.
        if (runCatching { file.writeBytes(photo.bytes) }.isFailure) return
        val (caption, reply) = takeComposer()
        Photos.local("local$id", photo.bytes)
        Outbox.add(Outgoing(id, to, caption, reply?.id ?: 0L, reply?.quote(), "photo", file.path, "",
            photo.type, photo.w, photo.h, 0, 0L, System.currentTimeMillis()))
    }

    fun sendVoice(bytes: ByteArray, millis: Long) {
        // Voice sends leave the text draft untouched and clear only the reply.
        val reply = _replyTo.value
        _replyTo.value = null
        val id = tempId()
        val dir = Outbox.dir
        dir.mkdirs()
        val file = File(dir, "voice$id")
        if (runCatching { file.writeBytes(bytes) }.isFailure) return
        // The duration goes in the slot that photos use for width. toInt keeps it exact up to
        // Int.MAX_VALUE ms.
        Outbox.add(Outgoing(id, to, "", reply?.id ?: 0L, reply?.quote(), "voice", file.path, "",
            "application/octet-stream", millis.toInt(), 0, 0, 0L, System.currentTimeMillis()))
    }

    fun setCaption(text: String) {
        _draft.value = text
        Drafts.set(peer, text)
    }

    fun sendFile(file: File, edit: String = "", quality: Int = -1, onTooBig: () -> Unit = {}) {
        scope.launch { ChatControllerSendFile(this@ChatController, file, onTooBig, edit, quality)() }
    }

    /** Re-send a message whose delivery failed. */
    fun retry(m: UiMsg) {
        Outbox.retry(m.id)
    }

    fun reply(m: UiMsg) {
        // Rows that have not been sent yet cannot be quoted, because they have no server id.
        if (m.id < 0L) return
        _editing.value = null
        _replyTo.value = m
    }

    fun cancelReply() {
        _replyTo.value = null
    }

    fun startEdit(m: UiMsg) {
        if (m.own && m.id >= 0L) {
            _replyTo.value = null
            _editing.value = m
            _draft.value = m.body
        }
    }

    /** Starts editing our latest message sent within the last 48 hours. */
    fun editLast(): Boolean {
        val m = messages.value.lastOrNull {
            // 172_800_000 ms is 48 h.
            it.mine && it.id > 0L && System.currentTimeMillis() - it.timestamp < 172_800_000L
        } ?: return false
        startEdit(m)
        return true
    }

    fun cancelEdit() {
        _editing.value = null
        // The saved pre-edit draft is restored. It was not overwritten during the edit.
        _draft.value = Drafts.get(peer)
    }

    /** An empty body is only accepted for photos (the caption is removed). */
    private fun finishEdit(m: UiMsg, body: String) {
        _editing.value = null
        _draft.value = Drafts.get(peer)
        // An unchanged body sends nothing. An empty body is accepted only for photos.
        if (body != m.body && (body.isNotEmpty() || m.photo)) {
            edits.value = edits.value + (m.id to body)
            scope.launch { finishEditRemote(m, body) }
        }
    }

    /** Picking our current emoji again removes it. */
    fun react(m: UiMsg, emoji: String) {
        if (m.id < 0L) return
        val mine = m.reactions.firstOrNull { it.mine }?.emoji
        // An empty emoji asks the server to clear our reaction.
        val next = if (mine == emoji) "" else emoji
        myReaction.value = myReaction.value + (m.id to next)
        scope.launch { ChatControllerReact(m, next, this@ChatController)() }
    }

    fun delete(ids: Collection<Long>, forAll: Boolean) {
        // Id 0 falls into neither list, so it is neither sent to the server nor removed from the
        // Outbox.
        val real = ids.filter { it > 0L }
        // A sent row's queued copy goes too, or it would show again once the server drops the row.
        val local = ids.filter { it < 0L } + Outbox.items.value.filter { it.sentAs in real }.map { it.id }
        _selected.value = emptySet()
        // Ids are marked dying first so the exit animation starts. The launched block then hides
        // them through gone, ends the animation and asks the server, which un-hides on refusal.
        _dying.value = _dying.value + ids
        scope.launch {
            deleteLocally(local, real, ids)
            if (real.isNotEmpty()) deleteRemote(real, forAll)
        }
    }

    fun pin(id: Long, pinned: Boolean) {
        if (id < 0L) return
        scope.launch { ChatControllerPin(this@ChatController, id, pinned)() }
    }

    fun forward(ids: Collection<Long>, toNick: String, done: () -> Unit) {
        // Forwarded ids are sent in ascending order.
        val real = ids.filter { it > 0L }.sorted()
        _selected.value = emptySet()
        if (real.isEmpty()) return
        scope.launch { forwardRemote(real, toNick, done) }
    }

    fun toggleSelect(m: UiMsg) {
        if (m.id < 0L) return
        val s = _selected.value
        _selected.value = if (m.id in s) s - m.id else s + m.id
    }

    fun clearSelection() {
        _selected.value = emptySet()
    }

    fun flash(id: Long) {
        _flash.value = id
        // The highlight is cleared after 1400 ms only if no newer flash has replaced it.
        scope.launch { delay(1400); if (_flash.value == id) _flash.value = 0 }
    }

    // Back-scroll pagination: only once the loaded window is full (300) or a
    // page already came back. An empty page means the beginning was reached.
    fun loadOlder() {
        if (olderDone || loadingOlder) return
        // Below 300 server messages and with no page loaded yet, the whole history is assumed to
        // be present already.
        if (server.value.messages.size < 300 && older.value.isEmpty()) return
        // The oldest row with a positive id is the anchor, because pending rows have negative ids.
        val first = messages.value.firstOrNull { it.id > 0L }?.id ?: return
        loadingOlder = true
        scope.launch {
            store.older(to, first)?.let { page ->
                if (page.isEmpty()) olderDone = true
                // Pages are merged, de-duplicated and kept in ascending id order.
                older.value = (page + older.value).distinctBy { it.id }.sortedBy { it.id }
            }
            // The guard is cleared whatever the result, including null.
            loadingOlder = false
        }
    }

    fun openSearch() {
        _search.value = ""
        _hit.value = 0
    }

    fun closeSearch() {
        _search.value = null
    }

    fun onSearch(q: String) {
        _search.value = q
        _hit.value = 0
    }

    /** Moves through the hits, wrapping at both ends. */
    fun nextHit(step: Int) {
        val n = hits.value.size
        if (n == 0) return
        // Kotlin's % keeps the sign of the dividend, so n is added before the second %. With 5
        // hits, index 0 and step -1 gives (-1 % 5 + 5) % 5 = 4.
        _hit.value = ((_hit.value + step) % n + n) % n
    }

    fun block(on: Boolean) {
        scope.launch {
            Net.block(to, on)
            store.refresh()
        }
    }

    fun join(onError: () -> Unit) {
        scope.launch {
            if (Net.channelJoin(to)) store.refresh() else onError()
        }
    }

    fun mute(on: Boolean) {
        scope.launch {
            Net.chatPrefs(to, muted = on)
            store.refresh()
        }
    }

    fun clear(forAll: Boolean, done: () -> Unit) {
        scope.launch {
            if (Net.clearChat(to, forAll)) {
                store.forget(peer)
                older.value = emptyList()
                // The view is cleared locally right away instead of waiting for the refresh.
                server.value = server.value.copy(messages = emptyList(), pinned = null)
                store.refresh()
                done()
            }
        }
    }

    internal fun UiMsg.quote(): ReplyView = ReplyView(id, mine, body, kind)
}

internal const val DUST_MS = 650L

internal fun ui(msg: MsgView): UiMsg = UiMsg(
  msg.id, msg.body, msg.mine, msg.timestamp, msg.read, edited = msg.edited, pinned = msg.pinned,
  kind = msg.kind, media = msg.media, w = msg.w, h = msg.h, forward = msg.forward, reply = msg.reply,
  reactions = msg.reactions, name = msg.name, from = msg.from, fromTitle = msg.fromTitle,
  dur = msg.dur, size = msg.size, expired = msg.expired, forwardNick = msg.forwardNick,
  post = msg.post, views = msg.views,
  thread = msg.thread, comments = msg.comments, mentions = msg.mentions,
  mentioned = msg.mentioned, actions = msg.actions)

/**
 * Only a send with no sentAs yet that is neither dead nor failed shows as pending; a dead send
 * shows as failed. Photos use a "local<id>" key rather than o.local.
 */
internal fun ui(o: Outgoing): UiMsg = UiMsg(o.id, o.body, true, o.at, pending = o.sentAs == 0L && !o.dead && !o.failed,
  failed = o.failed || o.dead, kind = o.kind, media = o.media, w = o.w, h = o.h, reply = o.reply,
  local = if (o.kind == "photo") "local${o.id}" else o.local, sentAs = o.sentAs, key = o.id, name = o.name,
  dur = o.dur, size = o.size, progress = o.progress)

/** True when the text is a run of one to three emoji — nothing else. Skin
 *  tones, ZWJ chains and variation selectors ride along as part of their
 *  pictograph, so a family emoji or a waving hand still counts as one emoji;
 *  a caption or a long alphabet doesn't, and a 41st character is always
 *  considered text. */
internal fun bigEmoji(text: String): Boolean {
  val t = text.trim()
  // Length counts UTF-16 units, so each surrogate-pair emoji uses two of the 40.
  if (t.isEmpty() || t.length > 40) return false
  var units = 0
  var i = 0
  while (i < t.length) {
    val c = t.codePointAt(i)
    i += Character.charCount(c)
    when {
      c == 0x200D -> {} // ZWJ keeps the current pictograph going
      c == 0xFE0F -> {} // variation selector-16
      c == 0x20E3 -> {} // combining enclosing keycap
      c in 0x1F3FB..0x1F3FF -> {} // skin tone rides with its base
      c in 0xE0020..0xE007F -> {} // tag characters (subdivision flags)
      c == 0x20 -> {} // spaces between emoji are ignored
      c in 0x1F000..0x1FAFF || c in 0x2600..0x27BF || c in 0x2B00..0x2BFF ||
        c in 0x2300..0x23FF || c == 0xA9 || c == 0xAE || c in 0x2190..0x21FF -> {
        // A fresh pictograph unless the previous unit joined it with ZWJ.
        val start = i - Character.charCount(c)
        // A pictograph right after a ZWJ joins the current unit: man, ZWJ, woman counts as 1.
        if (start == 0 || t.codePointBefore(start) != 0x200D) units++
      }
      else -> return false
    }
  }
  // Four pictographs, or only modifiers and spaces (0 units), count as text.
  return units in 1..3
}

/** The text a chat-list preview line shows for a message of the given kind,
 *  with the caption appended when there is one. */
internal fun preview(body: String, kind: String): String = when {
  // Voice previews never show the body.
  kind == "voice" -> tr("Голосовое сообщение")
  kind == "video" && body.isBlank() -> tr("Видео")
  kind == "video" -> trf("Видео, %s", body)
  kind == "file" && body.isBlank() -> tr("Файл")
  kind == "file" -> trf("Файл, %s", body)
  kind == "photo" && body.isBlank() -> tr("Фото")
  kind == "photo" -> trf("Фото, %s", body)
  else -> body
}

/** Drop this account's stake from a synced reaction list and put it back at [emoji]
 *  (empty → not reacted). Other people's chips are untouched. */
internal fun withMine(list: List<ReactionView>, emoji: String): List<ReactionView> {
  val out = list.mapNotNull { r ->
    when {
      !r.mine -> r
      // A shared chip loses one from its count; a chip held only by this account (count 1) is
      // dropped.
      r.count > 1 -> r.copy(count = r.count - 1, mine = false)
      else -> null
    }
  }.toMutableList()
  if (emoji.isNotEmpty()) {
    val i = out.indexOfFirst { it.emoji == emoji }
    // Switching from ❤ (3, mine) to 👍 (2) gives ❤ 2 and 👍 3 mine.
    if (i >= 0) out[i] = out[i].copy(count = out[i].count + 1, mine = true)
    else out.add(ReactionView(emoji, 1, mine = true))
  }
  return out
}
