package com.fenterio.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Groups ("g-" + 32 hex) and channels ("c-" + 32 hex): members, rights (R) and member perms (P).

private val SLUG = Regex("[A-Za-z][A-Za-z0-9_]{3,31}")

private fun Stub.newChat(kind: Kind, owner: String, title: String): Chat {
    var id = (if (kind == Kind.CHANNEL) "c-" else "g-") + hex(32)
    while (id in chats) id = (if (kind == Kind.CHANNEL) "c-" else "g-") + hex(32)
    return Chat(id, kind).also { it.owner = owner; it.title = title; it.members[owner] = Member(); chats[id] = it }
}

private fun Stub.group(id: String) =
    chats[id]?.takeIf { it.kind == Kind.GROUP || it.kind == Kind.CHANNEL } ?: fail(404, "no such group")

private fun Stub.member(c: Chat, me: User) { if (me.key !in c.members) fail(403, "not a member") }

private fun Stub.need(c: Chat, me: User, bit: Int) {
    member(c, me)
    if (rights(c, me) and bit == 0) fail(403, "not enough rights")
}

/** INFO right, or the members' INFO perm in a group. */
private fun Stub.canInfo(c: Chat, me: User) = rights(c, me) and R.INFO != 0 ||
    (c.kind == Kind.GROUP && c.members[me.key]?.muted == 0 && c.perms and P.INFO != 0)

private fun Stub.person(nick: String) = user(nick)?.takeIf { it.app && !it.bot } ?: fail(404, "no such user")

private fun link(c: Chat) = "fenterio://join/${c.invite}"

private fun Stub.say(c: Chat, me: User, text: String) { if (c.kind == Kind.GROUP) service(c, me.key, text) }

internal fun Stub.createGroup(me: User, b: JsonObject): JsonObject {
    val title = b.s("title").trim().ifEmpty { fail(400, "no title") }
    val c = newChat(Kind.GROUP, me.key, title)
    (b["members"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }?.forEach { n ->
        user(n)?.takeIf { it.app && !it.bot && it !== me }?.let { c.members[it.key] = Member() }
    }
    service(c, me.key, "${me.title} создаёт группу «$title»")
    return obj("peer" to c.id)
}

internal fun Stub.groupInfo(me: User, id: String): JsonObject {
    val c = group(id)
    if (c.kind == Kind.GROUP) member(c, me)
    val r = rights(c, me)
    return obj("id" to c.id, "title" to c.title, "about" to c.about, "mine" to (c.owner == me.key),
        "avatar" to (c.avatar != null),
        "members" to (if (c.kind == Kind.GROUP || r != 0) c.members.map { (k, m) ->
            val u = users[k]
            obj("nick" to nickOf(k), "title" to titleOf(k), "owner" to (k == c.owner), "online" to (u != null && online(u)),
                "lastSeen" to (u?.let { lastSeen(it) } ?: 0L), "me" to (k == me.key),
                "rights" to (if (k == c.owner) R.ALL else m.rights), "muted" to m.muted)
        } else emptyList()),
        "rights" to r, "invite" to (if (r and R.INVITE != 0) link(c) else ""), "perms" to c.perms,
        "canInfo" to canInfo(c, me), "canText" to canText(c, me), "canMedia" to canMedia(c, me),
        "banned" to (if (r and R.BAN != 0) c.banned.map { obj("nick" to nickOf(it), "title" to titleOf(it)) } else emptyList()),
        "channel" to (c.kind == Kind.CHANNEL), "slug" to c.slug,
        "link" to (if (c.kind == Kind.CHANNEL && c.slug.isNotEmpty()) "@" + c.slug else ""),
        "count" to c.members.size, "joined" to (me.key in c.members),
        "discussion" to c.discussion, "discussionTitle" to (chats[c.discussion]?.title ?: ""))
}

internal fun Stub.groupAdd(me: User, id: String, nick: String): JsonObject {
    val c = group(id)
    need(c, me, R.INVITE)
    val u = person(nick)
    if (u.key in c.members) return OK
    if (u.key in c.banned) { need(c, me, R.BAN); c.banned -= u.key }
    c.members[u.key] = Member()
    say(c, me, "${me.title} добавляет ${u.title}")
    return OK
}

internal fun Stub.groupLeave(me: User, id: String): JsonObject {
    val c = group(id)
    member(c, me)
    c.members.remove(me.key)
    if (c.owner == me.key) {
        // The group passes to the member with the most rights, or goes when nobody is left.
        val next = c.members.entries.maxByOrNull { it.value.rights }?.key
        if (next == null) return groupDrop(c)
        c.owner = next
    }
    say(c, me, "${me.title} выходит из группы")
    return OK
}

internal fun Stub.groupKick(me: User, id: String, nick: String, ban: Boolean): JsonObject {
    val c = group(id)
    need(c, me, R.BAN)
    val t = user(nick) ?: fail(404, "no such user")
    if (t.key == c.owner || t === me) fail(403, "can't remove the owner or yourself")
    if ((c.members[t.key]?.rights ?: 0) != 0 && rights(c, me) != R.ALL) fail(403, "an admin is removed only with all rights")
    if (c.members.remove(t.key) != null) say(c, me, "${me.title} удаляет ${t.title}")
    if (ban) c.banned += t.key
    return OK
}

internal fun Stub.groupText(me: User, id: String, title: String? = null, about: String? = null): JsonObject {
    val c = group(id)
    member(c, me)
    if (!canInfo(c, me)) fail(403, "not enough rights")
    title?.let {
        c.title = it.trim().ifEmpty { fail(400, "no title") }
        say(c, me, "${me.title} меняет название на «${c.title}»")
    }
    about?.let { c.about = it.trim() }
    return OK
}

internal fun Stub.groupAdmin(me: User, id: String, nick: String, rights: Int): JsonObject {
    val c = group(id)
    need(c, me, R.ADMINS)
    val t = user(nick) ?: fail(404, "no such user")
    val m = c.members[t.key] ?: fail(404, "not a member")
    if (t.key == c.owner) fail(403, "the owner has every right")
    m.rights = rights and rights(c, me)
    if (m.rights != 0) m.muted = 0
    return OK
}

internal fun Stub.groupInvite(me: User, id: String, reset: Boolean): JsonObject {
    val c = group(id)
    need(c, me, R.INVITE)
    if (reset) c.invite = inviteCode()
    return obj("link" to link(c))
}

private fun Stub.byInvite(code: String) = code.trim().substringAfterLast('/').let { k ->
    chats.values.firstOrNull { (it.kind == Kind.GROUP || it.kind == Kind.CHANNEL) && it.invite == k }
} ?: fail(404, "no such invite")

internal fun Stub.groupPreview(me: User, code: String): JsonObject {
    val c = byInvite(code)
    return obj("id" to c.id, "title" to c.title, "about" to c.about, "members" to c.members.size,
        "avatar" to (c.avatar != null), "in" to (me.key in c.members), "channel" to (c.kind == Kind.CHANNEL))
}

internal fun Stub.groupJoin(me: User, code: String): JsonObject {
    val c = byInvite(code)
    join(c, me)
    return obj("peer" to c.id)
}

private fun Stub.join(c: Chat, me: User) {
    if (me.key in c.banned) fail(403, "banned")
    if (me.key in c.members) return
    c.members[me.key] = Member()
    say(c, me, "${me.title} вступает в группу")
}

internal fun Stub.groupAvatar(me: User, id: String, bytes: ByteArray): JsonObject {
    val c = group(id)
    member(c, me)
    if (!canInfo(c, me)) fail(403, "not enough rights")
    if (bytes.isEmpty()) fail(400, "empty avatar")
    c.avatar = bytes
    return OK
}

internal fun Stub.groupDelete(me: User, id: String): JsonObject {
    val c = group(id)
    if (c.owner != me.key) fail(403, "only the owner deletes")
    return groupDrop(c)
}

private fun Stub.groupDrop(c: Chat): JsonObject {
    chats.remove(c.id)
    chats.values.forEach { if (it.discussion == c.id) it.discussion = ""; if (it.channel == c.id) it.channel = "" }
    return OK
}

internal fun Stub.groupPerms(me: User, id: String, perms: Int): JsonObject {
    val c = group(id)
    need(c, me, R.INFO)
    c.perms = perms and (P.SEND or P.MEDIA or P.PIN or P.INFO)
    return OK
}

/** POST /groups/member: "muted" (0 = none) and / or "ban" for one member. */
internal fun Stub.groupMember(me: User, b: JsonObject): JsonObject {
    val c = group(b.s("id"))
    need(c, me, R.BAN)
    val t = user(b.s("nick")) ?: fail(404, "no such user")
    b.flag("ban")?.let { on -> if (on) groupKick(me, c.id, t.nick, ban = true) else c.banned -= t.key }
    if (b.containsKey("muted")) {
        val m = c.members[t.key] ?: fail(404, "not a member")
        if (m.rights != 0 || t.key == c.owner) fail(403, "admins can't be muted")
        m.muted = b.l("muted").toInt()
    }
    return OK
}

// ---- channels ----

internal fun Stub.channelCheck(slug: String, id: String): JsonObject {
    val s = slug.trim()
    if (s.isEmpty()) return obj("free" to true, "why" to "")
    if (!SLUG.matches(s)) return obj("free" to false, "why" to "Такая ссылка не подходит.")
    val holder = chats.values.firstOrNull { it.kind == Kind.CHANNEL && it.slug.equals(s, true) }
    return when {
        holder != null && holder.id == id -> obj("free" to true, "why" to "Это ссылка канала сейчас.")
        holder != null || user(s) != null -> obj("free" to false, "why" to "Эта ссылка уже занята.")
        else -> obj("free" to true, "why" to "Ссылка свободна.")
    }
}

private fun Stub.takeSlug(c: Chat?, slug: String): String {
    val check = channelCheck(slug, c?.id ?: "")
    if (!check.b("free")) fail(if (SLUG.matches(slug.trim())) 409 else 400, check.s("why"))
    return slug.trim()
}

internal fun Stub.createChannel(me: User, b: JsonObject): JsonObject {
    val title = b.s("title").trim().ifEmpty { fail(400, "no title") }
    val slug = takeSlug(null, b.s("slug"))
    val c = newChat(Kind.CHANNEL, me.key, title)
    c.about = b.s("about").trim(); c.slug = slug
    return obj("peer" to c.id, "fee" to 0)
}

private fun Stub.channel(id: String) = chats[id]?.takeIf { it.kind == Kind.CHANNEL } ?: fail(404, "no such channel")

internal fun Stub.channelSlug(me: User, id: String, slug: String): JsonObject {
    val c = channel(id)
    need(c, me, R.INFO)
    c.slug = takeSlug(c, slug)
    return OK
}

internal fun Stub.channelJoin(me: User, id: String): JsonObject { join(channel(id), me); return OK }

/** A post gets its comment thread: the post's copy in the discussion group, which comments answer. */
internal fun Stub.anchor(post: Msg, g: Chat) {
    if (post.thread != 0L || post.deleted || post.kind == "service") return
    post.thread = add(g, post.from, post.body, post.kind) {
        media = post.media; w = post.w; h = post.h; dur = post.dur; name = post.name; size = post.size
        forward = post.chat.title; forwardNick = post.chat.id
    }.id
}

private fun Stub.link(c: Chat, g: Chat) {
    chats[c.discussion]?.channel = ""
    c.discussion = g.id; g.channel = c.id
    c.messages.forEach { anchor(it, g) }
}

internal fun Stub.channelDiscussion(me: User, id: String, group: String): JsonObject {
    val c = channel(id)
    need(c, me, R.INFO)
    if (group.isEmpty()) { chats[c.discussion]?.channel = ""; c.discussion = ""; return OK }
    val g = chats[group]?.takeIf { it.kind == Kind.GROUP } ?: fail(404, "no such group")
    if (me.key !in g.members || rights(g, me) == 0) fail(403, "Нужны права администратора в группе")
    link(c, g)
    return OK
}

/** The channel's discussion group (made on first use), with the caller in it. */
internal fun Stub.openDiscussion(me: User, id: String): JsonObject {
    val c = channel(id)
    val g = chats[c.discussion] ?: newChat(Kind.GROUP, c.owner, c.title).also { link(c, it) }
    join(g, me)
    return obj("peer" to g.id)
}
