package com.fenterio.stub

import java.io.File
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// The one in-memory model of the stand-in: accounts, sessions, chats with their messages,
// media, uploads and calls. Every route runs under [Stub.lock].

internal fun now() = System.currentTimeMillis()
private val rnd = SecureRandom()
internal fun hex(n: Int) = String(CharArray(n) { "0123456789abcdef"[rnd.nextInt(16)] })
internal fun code(n: Int, abc: String = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789") =
    String(CharArray(n) { abc[rnd.nextInt(abc.length)] })
/** 16 letters and digits: what fenterio://join/<code> accepts. */
internal fun inviteCode() = code(16, "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789")

/** The client's Rights.kt bits (a member's admin rights). */
internal object R { const val INFO = 1; const val DELETE = 2; const val BAN = 4; const val INVITE = 8
    const val PIN = 16; const val ADMINS = 32; const val ALL = 63 }
/** The client's Perms.kt bits (what plain members may do). */
internal object P { const val SEND = 1; const val MEDIA = 2; const val PIN = 4; const val INFO = 8 }

class HttpError(val code: Int, msg: String) : Exception(msg)
internal fun fail(code: Int, msg: String): Nothing = throw HttpError(code, msg)

internal class User(val nick: String) {
    val key = nick.lowercase()
    var name = ""; var bio = ""; var hideSeen = false; var verified = false; var bot = false
    var app = false                               // signed in here at least once
    var avatar: ByteArray? = null; var avatarVideo: ByteArray? = null; var avatarVer = 0
    var lastActive = 0L
    val blocked = HashSet<String>()
    val friends = LinkedHashMap<String, Long>()   // key → since
    val incoming = LinkedHashMap<String, Long>()  // requests to me
    val outgoing = LinkedHashMap<String, Long>()  // my requests
    val prefs = HashMap<String, Prefs>()          // chat id → my flags
    val lastRead = HashMap<String, Long>()        // chat id → last message id I fetched
    val title get() = name.ifEmpty { nick }
}

internal class Prefs { var pinned = false; var muted = false; var archived = false }

internal class Session(val token: String, val user: String, var device: String) {
    val id = hex(12); val created = now(); var lastUsed = now(); var online = true
    var app = ""; var os = ""
}

internal class LinkCode(val code: String, val nick: String, val device: String, val expiresAt: Long) {
    var state = "pending"; var token = ""
}

internal enum class Kind { DIRECT, GROUP, CHANNEL, TICKET }

internal class Member(var rights: Int = 0, var muted: Int = 0)

internal class Chat(val id: String, val kind: Kind) {
    val created = now()
    var title = ""; var about = ""; var owner = ""
    val members = LinkedHashMap<String, Member>()
    val banned = LinkedHashSet<String>()
    var perms = P.SEND or P.MEDIA
    var avatar: ByteArray? = null
    var invite = inviteCode()
    var slug = ""; var discussion = ""; var channel = ""; var verified = false
    var ticket = 0; var closed = false; var assignee = ""
    val messages = ArrayList<Msg>()
    val typing = HashMap<String, Long>()
}

internal class Msg(val id: Long, val chat: Chat, val from: String, var body: String, val at: Long) {
    var kind = ""; var media = ""; var w = 0; var h = 0; var dur = 0; var name = ""; var size = 0L
    var replyTo = 0L; var forward = ""; var forwardNick = ""
    var edited = false; var pinned = false; var deleted = false; var post = false; var thread = 0L
    val hiddenFor = HashSet<String>()
    val reactions = LinkedHashMap<String, String>()   // who → emoji
    val views = HashSet<String>()
    var actions: List<List<String>> = emptyList()
}

internal class Media(val key: String, val bytes: ByteArray, val type: String, val kind: String, val name: String,
                     val w: Int, val h: Int, val dur: Int, val thumb: ByteArray?)

internal class Upload(val id: String, val owner: String, val size: Long, val name: String, val video: Boolean,
                      val w: Int, val h: Int, val dur: Int, val thumb: ByteArray?) {
    val data = java.io.ByteArrayOutputStream()
}

internal class CallState(val id: String, val from: String, val to: String, val video: Boolean) {
    var state = "ring"   // ring → active → ended
}

internal class Inbox { var seq = 0L; val events = ArrayDeque<Pair<Long, JsonObject>>() }

/** Game cards, rank perms and the bots' facts, from the settings file (see stubs/game-cards.json). */
internal class Settings(val gameServer: String, val appUrl: String,
                        private val ranks: Map<String, JsonObject>, private val players: Map<String, JsonObject>) {
    fun known(nick: String) = nick.lowercase() in players
    private fun player(nick: String) = players[nick.lowercase()] ?: JsonObject(emptyMap())
    private fun rank(nick: String) = player(nick).s("rank").ifEmpty { "player" }
    fun staff(nick: String) = player(nick).b("staff")
    fun inGame(nick: String) = player(nick).b("inGame")
    fun inGameCount() = players.values.count { it.b("inGame") }
    fun animatedAvatar(nick: String) = ranks[rank(nick)]?.b("animatedAvatar") ?: false

    fun card(nick: String): JsonObject {
        val id = rank(nick)
        val r = ranks[id] ?: JsonObject(emptyMap())
        val colors = (r["colors"] as? JsonArray)?.map { (it as JsonPrimitive).content } ?: emptyList()
        return obj("rank" to id, "rankTitle" to r.s("title").ifEmpty { id.replaceFirstChar { it.uppercase() } },
            "rankColor" to r.s("color").ifEmpty { colors.firstOrNull() ?: "#FFFFFF" }, "rankColors" to colors,
            "staff" to staff(nick), "inGame" to inGame(nick))
    }

    companion object {
        fun load(f: File): Settings {
            val o = runCatching { Json.parseToJsonElement(f.readText()) as JsonObject }.getOrNull()
            if (o == null) System.err.println("game cards: ${f.path} not read, every nick is a plain player")
            fun map(k: String) = (o?.get(k) as? JsonObject)?.entries
                ?.associate { (n, v) -> n.lowercase() to (v as JsonObject) } ?: emptyMap()
            return Settings(o?.s("gameServer").orEmpty().ifEmpty { "game.example:19132" },
                o?.s("appUrl").orEmpty(), map("ranks"), map("players"))
        }
    }
}

internal class Stub(val settings: Settings) {
    val lock = ReentrantLock()
    val wake = lock.newCondition()!!
    val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-timer").apply { isDaemon = true } }!!
    val users = HashMap<String, User>()
    val sessions = HashMap<String, Session>()     // token → session
    val links = HashMap<String, LinkCode>()
    val chats = LinkedHashMap<String, Chat>()
    val media = HashMap<String, Media>()
    val uploads = HashMap<String, Upload>()
    val calls = HashMap<String, CallState>()
    val inboxes = HashMap<String, Inbox>()
    var nextId = 1L
    var nextTicket = 1

    init {
        for ((nick, title) in BOTS) users[nick] = User(nick).apply { name = title; bot = true }
    }

    fun user(nick: String) = users[nick.trim().lowercase()]
    fun titleOf(key: String) = users[key]?.title ?: key
    fun nickOf(key: String) = users[key]?.nick ?: key

    fun online(u: User) = !u.bot && sessions.values.any { it.user == u.key && it.online && now() - it.lastUsed < 60_000 }
    /** 0 while online, -1 when hidden ("был(а) недавно"), else the last activity. */
    fun lastSeen(u: User) = when { online(u) -> 0L; u.hideSeen -> -1L; else -> u.lastActive }
    fun staff(u: User) = !u.bot && settings.staff(u.nick)

    fun direct(a: User, b: User): Chat {
        val id = "d:" + listOf(a.key, b.key).sorted().joinToString("|")
        return chats.getOrPut(id) { Chat(id, Kind.DIRECT).apply { members[a.key] = Member(); members[b.key] = Member() } }
    }

    /** The other side of a direct chat (myself in my own notes chat). */
    fun other(c: Chat, me: User) = c.members.keys.firstOrNull { it != me.key } ?: me.key

    /** The peer string the client uses for [c]. */
    fun peerOf(c: Chat, me: User) = when (c.kind) {
        Kind.DIRECT -> nickOf(other(c, me))
        Kind.TICKET -> "t-${c.ticket}"
        else -> c.id
    }

    /** The chat behind a peer string: "g-…", "c-…", "t-<n>" or a nick (bots included). */
    fun chatOf(peer: String, me: User): Chat? = when {
        peer.startsWith("g-") || peer.startsWith("c-") -> chats[peer]
        peer.startsWith("t-") -> chats[peer]?.takeIf { it.kind == Kind.TICKET }
        else -> user(peer)?.let { direct(me, it) }
    }

    fun rights(c: Chat, me: User) = if (c.owner == me.key && c.kind != Kind.DIRECT) R.ALL else c.members[me.key]?.rights ?: 0

    fun canRead(c: Chat, me: User) = when (c.kind) {
        Kind.DIRECT, Kind.GROUP -> me.key in c.members
        Kind.CHANNEL -> true
        Kind.TICKET -> c.owner == me.key || staff(me)
    }

    fun canText(c: Chat, me: User): Boolean {
        val m = c.members[me.key]
        return when (c.kind) {
            Kind.DIRECT -> m != null && !blockedBetween(me.key, other(c, me))
            Kind.GROUP -> m != null && (rights(c, me) != 0 || (c.perms and P.SEND != 0 && m.muted == 0))
            Kind.CHANNEL -> rights(c, me) != 0
            Kind.TICKET -> !c.closed && canRead(c, me)
        }
    }

    fun canMedia(c: Chat, me: User) = canText(c, me) &&
        (c.kind != Kind.GROUP || rights(c, me) != 0 || c.perms and P.MEDIA != 0)

    fun blockedBetween(a: String, b: String) = users[a]?.blocked?.contains(b) == true || users[b]?.blocked?.contains(a) == true

    fun visible(c: Chat, me: User) = c.messages.filter { !it.deleted && me.key !in it.hiddenFor }

    fun find(id: Long, me: User): Msg? = chats.values.asSequence().filter { canRead(it, me) }
        .mapNotNull { c -> c.messages.firstOrNull { it.id == id } }
        .firstOrNull { !it.deleted && me.key !in it.hiddenFor }

    /** Appends a message; the author's read mark moves past it. */
    fun add(c: Chat, from: String, body: String, kind: String = "", setup: Msg.() -> Unit = {}): Msg {
        val m = Msg(nextId++, c, from, body, now()).apply { this.kind = kind; setup() }
        c.messages += m
        c.typing.remove(from)
        users[from]?.lastRead?.put(c.id, m.id)
        return m
    }

    fun service(c: Chat, from: String, body: String) = add(c, from, body, "service")
}
