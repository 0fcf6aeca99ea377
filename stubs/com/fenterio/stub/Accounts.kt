package com.fenterio.stub

import kotlinx.serialization.json.JsonObject

// Sign-in through the game's code, sessions, profiles, avatars, search and friends.

private val NICK = Regex("[A-Za-z0-9_]{3,16}")
private const val CODE_TTL = 5 * 60_000L
private const val VIDEO_MAX = 60L * 1024 * 1024

internal fun Stub.linkStart(nick: String, device: String): JsonObject {
    val n = nick.trim()
    if (!NICK.matches(n)) fail(400, "a game nick is 3 to 16 letters, digits or _")
    links.values.removeIf { now() > it.expiresAt + 60_000 }
    var c = code(6)
    while (c in links) c = code(6)
    val link = LinkCode(c, n, device, now() + CODE_TTL)
    links[c] = link
    return obj("code" to c, "expiresAt" to link.expiresAt)
}

internal fun Stub.linkStatus(code: String): JsonObject {
    val l = links[code.trim().uppercase()] ?: return obj("state" to "expired")
    if (l.state == "pending" && now() > l.expiresAt) l.state = "expired"
    return if (l.state == "confirmed") obj("state" to l.state, "nick" to nickOf(l.nick.lowercase()), "token" to l.token)
    else obj("state" to l.state)
}

/** The game's answer to a code: confirm signs the nick in (a new session), deny refuses it. */
internal fun Stub.gameAnswer(code: String, yes: Boolean): JsonObject {
    val l = links[code.trim().uppercase()] ?: fail(404, "no such code")
    if (l.state == "pending" && now() > l.expiresAt) l.state = "expired"
    if (l.state != "pending") fail(409, "code is ${l.state}")
    if (yes) {
        val u = users.getOrPut(l.nick.lowercase()) { User(l.nick) }
        u.app = true
        val s = Session(hex(32), u.key, l.device)
        sessions[s.token] = s
        l.token = s.token
    }
    l.state = if (yes) "confirmed" else "denied"
    return obj("code" to l.code, "nick" to l.nick, "state" to l.state)
}

internal fun Stub.gameCodes() = obj("codes" to links.values.filter { it.state == "pending" && now() <= it.expiresAt }
    .map { obj("code" to it.code, "nick" to it.nick, "device" to it.device, "expiresAt" to it.expiresAt) })

internal fun Stub.sessionsOf(me: User, cur: Session) = obj("sessions" to sessions.values.filter { it.user == me.key }
    .sortedByDescending { it.lastUsed }.map {
        obj("id" to it.id, "device" to it.device, "app" to it.app, "os" to it.os, "created" to it.created,
            "lastUsed" to it.lastUsed, "current" to (it === cur))
    })

internal fun Stub.endSession(me: User, id: String): JsonObject {
    val s = sessions.values.firstOrNull { it.user == me.key && it.id == id } ?: fail(404, "no such session")
    sessions.remove(s.token)
    return OK
}

internal fun Stub.profile(me: User, nick: String): JsonObject {
    val u = if (nick.isEmpty()) me else user(nick) ?: fail(404, "no such user")
    val p = linkedMapOf<String, Any?>("nick" to u.nick, "name" to u.name, "bio" to u.bio,
        "hideSeen" to (u === me && u.hideSeen), "bot" to u.bot, "verified" to u.verified,
        "online" to online(u), "lastSeen" to lastSeen(u), "canVerify" to staff(me))
    if (!u.bot) {
        p["game"] = settings.card(u.nick)
        p["perms"] = obj("animatedAvatar" to settings.animatedAvatar(u.nick))
    }
    return j(p) as JsonObject
}

internal fun Stub.block(me: User, nick: String, on: Boolean): JsonObject {
    val u = user(nick) ?: fail(404, "no such user")
    if (on) me.blocked += u.key else me.blocked -= u.key
    return OK
}

internal fun Stub.verify(me: User, nick: String, on: Boolean): JsonObject {
    if (!staff(me)) fail(403, "staff only")
    val c = chats[nick]
    if (c != null && c.kind != Kind.DIRECT) c.verified = on
    else (user(nick) ?: fail(404, "no such user")).verified = on
    return OK
}

internal fun imageType(b: ByteArray) = when {
    b.size > 3 && b[0] == 'G'.code.toByte() && b[1] == 'I'.code.toByte() -> "image/gif"
    b.size > 3 && b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte() -> "image/png"
    b.size > 12 && String(b, 8, 4, Charsets.ISO_8859_1) == "WEBP" -> "image/webp"
    else -> "image/jpeg"
}

internal fun Stub.setAvatar(me: User, bytes: ByteArray): JsonObject {
    if (bytes.isEmpty()) fail(400, "empty avatar")
    me.avatar = bytes
    return OK
}

/** A person's avatar, or a group's / channel's (the client asks by peer). */
internal fun Stub.avatarOf(name: String): Raw {
    val b = user(name)?.avatar ?: chats[name]?.avatar ?: fail(404, "no avatar")
    return Raw(b, imageType(b))
}

private fun Stub.storeVideo(me: User, video: ByteArray?): JsonObject {
    if (!settings.animatedAvatar(me.nick)) fail(403, "the rank has no animated avatar")
    if (video == null || video.isEmpty()) fail(400, "no video")
    if (video.size > VIDEO_MAX) fail(413, "over 60 MB")
    me.avatarVideo = video
    me.avatarVer++
    return obj("ver" to me.avatarVer.toString())
}

/** multipart/form-data with a "video" part (and an optional "edit" field, not applied here). */
internal fun Stub.avatarVideo(me: User, req: Req): JsonObject {
    if (!settings.animatedAvatar(me.nick)) fail(403, "the rank has no animated avatar")
    val boundary = (req.ex.requestHeaders.getFirst("Content-Type") ?: "").substringAfter("boundary=", "")
    if (boundary.isEmpty()) fail(400, "not multipart")
    val text = String(req.body, Charsets.ISO_8859_1)
    val part = text.split("--$boundary").firstOrNull { it.substringBefore("\r\n\r\n").contains("name=\"video\"") }
    val video = part?.substringAfter("\r\n\r\n")?.removeSuffix("\r\n")?.toByteArray(Charsets.ISO_8859_1)
    return storeVideo(me, video)
}

internal fun Stub.avatarVideoRaw(me: User, body: ByteArray) = storeVideo(me, body)

internal fun Stub.searchUsers(me: User, q: String): JsonObject {
    val s = q.trim().removePrefix("@").lowercase()
    if (s.isEmpty()) return obj("users" to emptyList<Any>())
    val found = users.values.filter { (it.app || it.bot) && (it.key.removePrefix("@").contains(s) || it.name.lowercase().contains(s)) }
        .sortedWith(compareBy({ it.key.removePrefix("@") != s }, { !it.key.removePrefix("@").startsWith(s) }, { it.key }))
        .take(20)
    return obj("users" to found.map { obj("nick" to it.nick, "title" to it.title, "bot" to it.bot) })
}

internal fun Stub.resolve(name: String): JsonObject {
    val n = name.trim().removePrefix("@")
    chats.values.firstOrNull { it.kind == Kind.CHANNEL && it.slug.isNotEmpty() && it.slug.equals(n, true) }
        ?.let { return obj("kind" to "channel", "peer" to it.id) }
    user(n)?.takeIf { it.app || it.bot }?.let { return obj("kind" to "user", "peer" to it.nick) }
    return obj("kind" to "")
}

// ---- friends ----

private fun Stub.friendView(key: String, since: Long): JsonObject {
    val u = users[key]
    return obj("nick" to nickOf(key), "title" to titleOf(key), "online" to (u != null && online(u)),
        "lastSeen" to (u?.let { lastSeen(it) } ?: 0L), "app" to (u?.app == true), "since" to since)
}

internal fun Stub.friends(me: User) = obj(
    "friends" to me.friends.map { (k, t) -> friendView(k, t) },
    "incoming" to me.incoming.map { (k, t) -> friendView(k, t) },
    "outgoing" to me.outgoing.map { (k, t) -> friendView(k, t) })

/** request / accept / remove (decline and cancel are remove too) → the state the client reads. */
internal fun Stub.friendAct(me: User, act: String, nick: String): JsonObject {
    // A player the game knows (the settings file) may be asked before signing in here.
    val t = user(nick) ?: if (settings.known(nick.trim())) User(nick.trim()).also { users[it.key] = it }
        else fail(404, "no such player")
    if (t === me || t.bot) fail(400, "not a friend candidate")
    fun befriend(): String {
        me.incoming.remove(t.key); me.outgoing.remove(t.key); t.incoming.remove(me.key); t.outgoing.remove(me.key)
        me.friends[t.key] = now(); t.friends[me.key] = now()
        return "friends"
    }
    val state = when (act) {
        "request" -> when {
            t.key in me.friends -> "already"
            t.key in me.incoming -> befriend()
            else -> { me.outgoing[t.key] = now(); t.incoming[me.key] = now(); "sent" }
        }
        "accept" -> when {
            t.key in me.friends -> "already"
            t.key in me.incoming -> befriend()
            else -> fail(404, "no request from $nick")
        }
        "remove", "decline", "cancel" -> {
            me.friends.remove(t.key); t.friends.remove(me.key)
            me.incoming.remove(t.key); me.outgoing.remove(t.key); t.incoming.remove(me.key); t.outgoing.remove(me.key)
            "removed"
        }
        else -> fail(404, "unknown act $act")
    }
    return obj("state" to state)
}
