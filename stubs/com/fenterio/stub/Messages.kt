package com.fenterio.stub

import java.security.MessageDigest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

// The chat list, conversations and everything done to messages.

private const val TYPING_MS = 5_000L
private const val PAGE = 300
private const val OLDER_PAGE = 100
private val MENTION = Regex("@([A-Za-z0-9_]{3,16})")

internal fun digest(s: String) = MessageDigest.getInstance("SHA-1").digest(s.toByteArray())
    .joinToString("") { "%02x".format(it) }.take(16)

internal fun Stub.typers(c: Chat, me: User) = c.typing.filter { (k, t) -> k != me.key && now() - t < TYPING_MS }.keys

internal fun Stub.chatTitle(c: Chat, me: User) = when (c.kind) {
    Kind.DIRECT -> titleOf(other(c, me))
    Kind.TICKET -> "Заявка #${c.ticket}" + if (c.owner != me.key) " · " + titleOf(c.owner) else ""
    else -> c.title
}

/** Who can read a chat's messages (whose read marks count). */
private fun Stub.readers(c: Chat) =
    if (c.kind == Kind.TICKET) users.values.filter { it.key == c.owner || staff(it) }.map { it.key } else c.members.keys

internal fun Stub.isRead(m: Msg) = readers(m.chat).any { it != m.from && (users[it]?.lastRead?.get(m.chat.id) ?: 0L) >= m.id }

private fun Stub.fromTitle(m: Msg) = if (m.post) m.chat.title else titleOf(m.from)

private fun Stub.mentionsOf(m: Msg) = MENTION.findAll(m.body).map { it.groupValues[1].lowercase() }
    .filter { users[it]?.app == true }.distinct().toList()

private fun Stub.verifiedOf(c: Chat, me: User) =
    if (c.kind == Kind.DIRECT) users[other(c, me)]?.verified == true else c.verified

/** The chats shown in my list. */
internal fun Stub.myChats(me: User) = chats.values.filter { c ->
    when (c.kind) {
        Kind.DIRECT -> me.key in c.members && visible(c, me).isNotEmpty()
        Kind.GROUP, Kind.CHANNEL -> me.key in c.members
        Kind.TICKET -> c.owner == me.key || staff(me)
    }
}

private fun Stub.chatJson(c: Chat, me: User): JsonObject {
    val vis = visible(c, me)
    val last = vis.lastOrNull()
    val lr = me.lastRead[c.id] ?: 0L
    val unread = vis.filter { it.id > lr && it.from != me.key }
    val mention = unread.firstOrNull { me.key in mentionsOf(it) }
    val p = me.prefs[c.id]
    val o = if (c.kind == Kind.DIRECT) users[other(c, me)] else null
    val typers = typers(c, me)
    return obj("with" to peerOf(c, me), "title" to chatTitle(c, me), "lastMessage" to (last?.body ?: ""),
        "updatedAt" to (last?.at ?: c.created), "online" to (o != null && online(o)), "lastSeen" to (o?.let { lastSeen(it) } ?: 0L),
        "unread" to unread.size, "lastMine" to (last?.from == me.key),
        "lastRead" to (last != null && last.from == me.key && isRead(last)), "lastKind" to (last?.kind ?: ""),
        "pinned" to (p?.pinned == true), "muted" to (p?.muted == true), "archived" to (p?.archived == true),
        "typing" to typers.isNotEmpty(), "bot" to (o?.bot == true), "group" to (c.kind == Kind.GROUP),
        "members" to c.members.size, "lastFrom" to (last?.takeIf { c.kind != Kind.DIRECT }?.let { fromTitle(it) } ?: ""),
        "typingWho" to (typers.firstOrNull()?.let { titleOf(it) } ?: ""), "verified" to verifiedOf(c, me),
        "channel" to (c.kind == Kind.CHANNEL), "mentions" to unread.count { me.key in mentionsOf(it) },
        "mentionId" to (mention?.id ?: 0L), "mentionText" to (mention?.body ?: ""),
        "mentionFrom" to (mention?.let { fromTitle(it) } ?: ""))
}

/** GET /chats: the list with its rev; "same" when the list is what that rev named. */
internal fun Stub.chatList(me: User, rev: String): JsonObject {
    val list = myChats(me).map { chatJson(it, me) }
        .sortedWith(compareBy({ !it.b("pinned") }, { -it.l("updatedAt") }))
    val arr = JsonArray(list)
    val newRev = digest(arr.toString())
    return if (rev == newRev) obj("same" to true, "rev" to newRev) else obj("chats" to arr, "rev" to newRev)
}

internal fun Stub.msgJson(m: Msg, me: User): JsonObject {
    val c = m.chat
    val reply = if (m.replyTo > 0) c.messages.firstOrNull { it.id == m.replyTo }.let { r ->
        val gone = r == null || r.deleted || me.key in r.hiddenFor
        obj("id" to m.replyTo, "mine" to (r?.from == me.key), "body" to (if (gone) "" else r.body),
            "kind" to (r?.kind ?: ""), "gone" to gone, "fromTitle" to (r?.let { fromTitle(it) } ?: ""))
    } else null
    val comments = if (m.thread > 0) chats[c.discussion]?.messages?.count { it.replyTo == m.thread && !it.deleted } ?: 0 else 0
    val mentions = mentionsOf(m)
    return obj("id" to m.id, "body" to m.body, "mine" to (m.from == me.key), "timestamp" to m.at, "read" to isRead(m),
        "edited" to m.edited, "pinned" to m.pinned, "kind" to m.kind, "media" to m.media, "w" to m.w, "h" to m.h,
        "forward" to m.forward, "reply" to reply,
        "reactions" to m.reactions.values.distinct().map { e ->
            obj("emoji" to e, "count" to m.reactions.values.count { it == e }, "mine" to (m.reactions[me.key] == e))
        },
        "name" to m.name, "from" to (if (m.post) c.id else nickOf(m.from)), "fromTitle" to fromTitle(m),
        "dur" to m.dur, "size" to m.size, "expired" to false, "forwardNick" to m.forwardNick, "post" to m.post,
        "views" to m.views.size, "thread" to m.thread, "comments" to comments,
        "mentions" to mentions.map { nickOf(it) }, "mentioned" to (me.key in mentions), "actions" to m.actions)
}

/**
 * GET /messages. after=0 and before=0 is the reader's own poll of the newest slice: it answers the
 * first unread id and moves the read mark (and channel views) to what it returned.
 */
internal fun Stub.conversation(me: User, with: String, after: Long, before: Long, rev: String): JsonObject {
    val c = chatOf(with, me) ?: fail(404, "no such chat")
    if (!canRead(c, me)) fail(403, "not a member")
    val vis = visible(c, me)
    var firstUnread = 0L
    if (after == 0L && before == 0L && vis.isNotEmpty()) {
        val lr = me.lastRead[c.id] ?: 0L
        firstUnread = vis.firstOrNull { it.id > lr && it.from != me.key }?.id ?: 0L
        me.lastRead[c.id] = maxOf(lr, vis.last().id)
        if (c.kind == Kind.CHANNEL) vis.takeLast(PAGE).forEach { it.views += me.key }
    }
    val slice = when {
        before > 0 -> vis.filter { it.id < before }.takeLast(OLDER_PAGE)
        after > 0 -> vis.filter { it.id > after }.take(PAGE)
        else -> vis.takeLast(PAGE)
    }
    val msgs = JsonArray(slice.map { msgJson(it, me) })
    val pinned = vis.lastOrNull { it.pinned }?.let { msgJson(it, me) }
    val newRev = digest(msgs.toString() + pinned)
    val same = rev.isNotEmpty() && rev == newRev
    val o = if (c.kind == Kind.DIRECT) users[other(c, me)] else null
    val typers = typers(c, me)
    val rights = rights(c, me)
    val out = linkedMapOf<String, Any?>("peer" to peerOf(c, me), "title" to chatTitle(c, me),
        "online" to (o != null && online(o)), "lastSeen" to (o?.let { lastSeen(it) } ?: 0L),
        "typing" to typers.isNotEmpty(), "typingWho" to (typers.firstOrNull()?.let { titleOf(it) } ?: ""),
        "bot" to (o?.bot == true), "typed" to (o?.bot == true), "firstUnread" to firstUnread,
        "blocked" to (o != null && o.key in me.blocked), "blockedMe" to (o != null && me.key in o.blocked),
        "rev" to newRev, "same" to same, "group" to (c.kind == Kind.GROUP), "members" to c.members.size,
        "onlineCount" to c.members.keys.count { k -> users[k]?.let { online(it) } == true },
        "verified" to verifiedOf(c, me), "rights" to rights, "canText" to canText(c, me), "canMedia" to canMedia(c, me),
        "channel" to (c.kind == Kind.CHANNEL), "joined" to (c.kind == Kind.DIRECT || c.kind == Kind.TICKET || me.key in c.members),
        "slug" to c.slug, "discussion" to c.discussion, "buttons" to buttons(c, me),
        "ticketNumber" to c.ticket, "ticketClosed" to c.closed, "ticketMine" to (c.kind == Kind.TICKET && c.owner == me.key),
        "ticketClaimed" to c.assignee.isNotEmpty(), "ticketAssignee" to (if (c.assignee.isEmpty()) "" else titleOf(c.assignee)))
    if (!same) { out["messages"] = msgs; out["pinned"] = pinned }
    return j(out) as JsonObject
}

private fun Msg.takeMedia(md: Media) {
    kind = md.kind; media = md.key; w = md.w; h = md.h; dur = md.dur; name = md.name; size = md.bytes.size.toLong()
}

internal fun Stub.send(me: User, to: String, body: String, replyTo: Long, mediaKey: String): Msg {
    val c = chatOf(to, me) ?: fail(404, "no such chat")
    if (!canRead(c, me)) fail(403, "not a member")
    val md = if (mediaKey.isEmpty()) null else media[mediaKey] ?: fail(400, "unknown media $mediaKey")
    if (body.isBlank() && md == null) fail(400, "empty message")
    if (c.kind == Kind.DIRECT && blockedBetween(me.key, other(c, me))) fail(403, "blocked")
    if (!(if (md != null) canMedia(c, me) else canText(c, me))) fail(403, "not allowed here")
    val m = add(c, me.key, body) {
        md?.let { takeMedia(it) }
        this.replyTo = if (replyTo > 0 && c.messages.any { it.id == replyTo }) replyTo else 0
        post = c.kind == Kind.CHANNEL
    }
    afterSend(c, me, m)
    return m
}

/** What a new message sets off: a bot's answer, a ticket's turn, a channel post's comment thread. */
private fun Stub.afterSend(c: Chat, me: User, m: Msg) {
    when (c.kind) {
        Kind.DIRECT -> users[other(c, me)]?.takeIf { it.bot }?.let { botAnswer(c, me, it, m.body.trim()) }
        Kind.TICKET -> ticketTurn(c, me, m)
        Kind.CHANNEL -> chats[c.discussion]?.let { anchor(m, it) }
        Kind.GROUP -> {}
    }
}

private fun Stub.mine(id: Long, me: User) = find(id, me) ?: fail(404, "no such message")

internal fun Stub.edit(me: User, id: Long, body: String): JsonObject {
    val m = mine(id, me)
    if (m.from != me.key) fail(403, "not yours")
    if (body.isBlank() && m.media.isEmpty()) fail(400, "empty message")
    m.body = body; m.edited = true
    if (m.thread > 0) chats[m.chat.discussion]?.messages?.firstOrNull { it.id == m.thread }?.body = body
    return OK
}

private fun Stub.mayDeleteForAll(m: Msg, me: User) = m.from == me.key || when (m.chat.kind) {
    Kind.DIRECT -> true
    Kind.TICKET -> staff(me)
    else -> rights(m.chat, me) and R.DELETE != 0
}

internal fun Stub.delete(me: User, ids: List<Long>, forAll: Boolean): JsonObject {
    val ms = ids.map { mine(it, me) }
    if (forAll && ms.any { !mayDeleteForAll(it, me) }) fail(403, "can't delete for everyone")
    ms.forEach { if (forAll) it.deleted = true else it.hiddenFor += me.key }
    return OK
}

internal fun Stub.react(me: User, id: Long, emoji: String): JsonObject {
    val m = mine(id, me)
    if (emoji.isEmpty()) m.reactions.remove(me.key) else m.reactions[me.key] = emoji
    return OK
}

internal fun Stub.pin(me: User, id: Long, on: Boolean): JsonObject {
    val m = mine(id, me)
    val c = m.chat
    val may = when (c.kind) {
        Kind.DIRECT, Kind.TICKET -> true
        Kind.GROUP -> me.key in c.members && (rights(c, me) and R.PIN != 0 || c.perms and P.PIN != 0)
        Kind.CHANNEL -> rights(c, me) and R.PIN != 0
    }
    if (!may) fail(403, "can't pin here")
    m.pinned = on
    return OK
}

internal fun Stub.forward(me: User, ids: List<Long>, to: String): JsonObject {
    val c = chatOf(to, me) ?: fail(404, "no such chat")
    if (!canRead(c, me)) fail(403, "not a member")
    if (c.kind == Kind.DIRECT && blockedBetween(me.key, other(c, me))) fail(403, "blocked")
    val src = ids.sorted().map { mine(it, me) }
    if (src.any { !(if (it.media.isNotEmpty()) canMedia(c, me) else canText(c, me)) }) fail(403, "not allowed here")
    for (s in src) add(c, me.key, s.body, if (s.kind == "service") "" else s.kind) {
        media = s.media; w = s.w; h = s.h; dur = s.dur; name = s.name; size = s.size
        forward = s.forward.ifEmpty { fromTitle(s) }
        forwardNick = s.forwardNick.ifEmpty { if (s.post) s.chat.id else nickOf(s.from) }
        post = c.kind == Kind.CHANNEL
    }.also { afterSend(c, me, it) }
    return OK
}

internal fun Stub.typing(me: User, to: String): JsonObject {
    val c = chatOf(to, me) ?: fail(404, "no such chat")
    if (canRead(c, me)) c.typing[me.key] = now()
    return OK
}

internal fun Stub.clearChat(me: User, with: String, forAll: Boolean): JsonObject {
    val c = chatOf(with, me) ?: fail(404, "no such chat")
    if (!canRead(c, me)) fail(403, "not a member")
    if (forAll && c.kind != Kind.DIRECT && rights(c, me) and R.DELETE == 0) fail(403, "can't clear for everyone")
    visible(c, me).forEach { if (forAll) it.deleted = true else it.hiddenFor += me.key }
    return OK
}

internal fun Stub.chatPrefs(me: User, b: JsonObject): JsonObject {
    val c = chatOf(b.s("with"), me) ?: fail(404, "no such chat")
    val p = me.prefs.getOrPut(c.id) { Prefs() }
    b.flag("pinned")?.let { p.pinned = it }
    b.flag("muted")?.let { p.muted = it }
    b.flag("archived")?.let { p.archived = it }
    return OK
}

internal fun Stub.searchMessages(me: User, q: String): JsonObject {
    val s = q.trim()
    if (s.isEmpty()) return obj("messages" to emptyList<Any>())
    val found = myChats(me).flatMap { c -> visible(c, me).filter { it.kind != "service" && it.body.contains(s, true) } }
        .sortedByDescending { it.id }.take(50)
    return obj("messages" to found.map {
        obj("id" to it.id, "with" to peerOf(it.chat, me), "title" to chatTitle(it.chat, me), "body" to it.body,
            "mine" to (it.from == me.key), "timestamp" to it.at)
    })
}
