// Stand-in for the chat server that the desktop client (com.fenterio.desktop.Net, MeowConfig.API_BASE,
// -Dfenterio.api=...) talks to over HTTP. That server can't be had here, so this one plays it: written
// only from the client's calls, it keeps all state in memory, serves several signed-in users at once
// and computes every answer from what they sent. The game that confirms sign-in codes is played by
// two plain routes of its own: POST /game/confirm?code=… and POST /game/deny?code=…
// (GET /game/codes lists the codes waiting). Game cards come from stubs/game-cards.json
// (-Dfenterio.stub.cards=<path> or the second argument overrides it).
//
// Start (see stubs/README.md): mvn -q compile exec:exec -Dmain.class=com.fenterio.stub.ServerKt
// -Drun.args="<port> [cards.json]"; port 8090 by default.
package com.fenterio.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlin.concurrent.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8090
    val s = startServer(port, args.getOrNull(1)?.let(::File) ?: defaultCards())
    println("chat server stand-in on http://127.0.0.1:${s.address.port}")
}

fun defaultCards() = File(System.getProperty("fenterio.stub.cards") ?: "stubs/game-cards.json")

/** Starts the stand-in on 127.0.0.1:[port] (0 = any free port); stop it with stop(0). */
fun startServer(port: Int, cards: File = defaultCards()): HttpServer {
    val stub = Stub(Settings.load(cards))
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64)
    server.executor = Executors.newCachedThreadPool { Thread(it, "stub-http").apply { isDaemon = true } }
    val api = Api(stub)
    server.createContext("/") { api.handle(it) }
    server.start()
    return server
}

// ---- JSON in and out ----

internal fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(v.map { j(it) })
    is Pair<*, *> -> JsonArray(listOf(j(v.first), j(v.second)))
    else -> JsonPrimitive(v.toString())
}
internal fun obj(vararg p: Pair<String, Any?>) = JsonObject(p.associate { it.first to j(it.second) })
internal val OK = obj("ok" to true)

internal fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull ?: ""
internal fun JsonObject.l(k: String) = (this[k] as? JsonPrimitive)?.longOrNull ?: 0L
internal fun JsonObject.b(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull ?: false
internal fun JsonObject.flag(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull
internal fun JsonObject.ids(k: String) = (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.longOrNull } ?: emptyList()

/** A reply that is not JSON 200: raw bytes, or JSON with another status. */
internal class Raw(val bytes: ByteArray, val type: String, val code: Int = 200)
internal fun status(code: Int, o: JsonObject) = Raw(o.toString().toByteArray(), "application/json", code)

/** One request: path, query, body; [me] is set once the token is checked. */
internal class Req(val ex: HttpExchange, val body: ByteArray) {
    val path: String = ex.requestURI.rawPath
    val q: Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }
    val json: JsonObject by lazy {
        runCatching { Json.parseToJsonElement(String(body)) as JsonObject }.getOrElse { JsonObject(emptyMap()) }
    }
    lateinit var me: User
    var session: Session? = null
    fun q(k: String) = q[k] ?: ""
    fun ql(k: String) = q[k]?.toLongOrNull() ?: 0L
    /** The last path segment after [prefix], decoded. */
    fun tail(prefix: String) = URLDecoder.decode(path.removePrefix(prefix), "UTF-8")
}

private class Route(val auth: Boolean, val fn: Stub.(Req) -> Any)

private val routes = HashMap<String, Route>().apply {
    fun open(key: String, fn: Stub.(Req) -> Any) { this[key] = Route(false, fn) }
    fun on(key: String, fn: Stub.(Req) -> Any) { this[key] = Route(true, fn) }

    // sign-in and the game's stand-in
    open("POST /link/start") { linkStart(it.json.s("nick"), it.json.s("device")) }
    open("GET /link/status") { linkStatus(it.q("code")) }
    open("POST /game/confirm") { gameAnswer(it.q("code"), true) }
    open("POST /game/deny") { gameAnswer(it.q("code"), false) }
    open("GET /game/codes") { gameCodes() }
    // account
    on("POST /logout") { sessions.remove(it.session!!.token); OK }
    on("POST /presence") { it.session!!.online = it.json.b("online"); OK }
    on("GET /sessions") { sessionsOf(it.me, it.session!!) }
    on("POST /sessions/end") { endSession(it.me, it.json.s("id")) }
    on("POST /sessions/device") { r -> r.session!!.apply { device = r.json.s("device"); app = r.json.s("app"); os = r.json.s("os") }; OK }
    on("GET /profile") { profile(it.me, it.q("nick")) }
    on("POST /profile") { it.me.bio = it.json.s("bio"); OK }
    on("POST /profile/name") { it.me.name = it.json.s("name").trim().take(64); obj("name" to it.me.name) }
    on("POST /privacy") { it.me.hideSeen = it.json.b("hideSeen"); OK }
    on("POST /block") { block(it.me, it.json.s("nick"), it.json.b("on")) }
    on("POST /verify") { verify(it.me, it.json.s("nick"), it.json.b("on")) }
    on("POST /avatar") { setAvatar(it.me, it.body) }
    open("GET /avatar/*") { avatarOf(it.tail("/avatar/")) }
    on("POST /avatar/video") { avatarVideo(it.me, it) }
    on("POST /avatar/video/raw") { avatarVideoRaw(it.me, it.body) }
    on("GET /search") { searchUsers(it.me, it.q("q")) }
    on("GET /search/messages") { searchMessages(it.me, it.q("q")) }
    on("GET /resolve") { resolve(it.q("channel")) }
    // chats and messages
    on("GET /chats") { chatList(it.me, it.q("rev")) }
    on("POST /chats/prefs") { chatPrefs(it.me, it.json) }
    on("POST /chats/clear") { clearChat(it.me, it.json.s("with"), it.json.b("forAll")) }
    on("GET /messages") { conversation(it.me, it.q("with"), it.ql("after"), it.ql("before"), it.q("rev")) }
    on("POST /messages/send") { r -> r.json.let { msgJson(send(r.me, it.s("to"), it.s("body"), it.l("replyTo"), it.s("media")), r.me) } }
    on("POST /messages/edit") { edit(it.me, it.json.l("id"), it.json.s("body")) }
    on("POST /messages/delete") { delete(it.me, it.json.ids("ids"), it.json.b("forAll")) }
    on("POST /messages/react") { react(it.me, it.json.l("id"), it.json.s("emoji")) }
    on("POST /messages/pin") { pin(it.me, it.json.l("id"), it.json.b("pin")) }
    on("POST /messages/forward") { forward(it.me, it.json.ids("ids"), it.json.s("to")) }
    on("POST /typing") { typing(it.me, it.json.s("to")) }
    // media
    on("POST /media") { uploadMedia(it.me, it.body, it.ex.requestHeaders.getFirst("Content-Type") ?: "", it.q("name")) }
    open("GET /media/*") { mediaGet(it.tail("/media/")) }
    on("GET /media/list") { sharedPhotos(it.me, it.q("with")) }
    on("POST /upload/start") { uploadStart(it.me, it) }
    on("GET /upload/status") { uploadStatus(it.me, it.q("id")) }
    on("PUT /upload/chunk") { uploadChunk(it.me, it.q("id"), it.ql("offset"), it.body) }
    on("POST /upload/finish") { uploadFinish(it.me, it.q("id")) }
    // groups and channels
    on("POST /groups/create") { createGroup(it.me, it.json) }
    on("GET /groups/info") { groupInfo(it.me, it.q("id")) }
    on("POST /groups/add") { groupAdd(it.me, it.json.s("id"), it.json.s("nick")) }
    on("POST /groups/leave") { groupLeave(it.me, it.json.s("id")) }
    on("POST /groups/kick") { groupKick(it.me, it.json.s("id"), it.json.s("nick"), ban = false) }
    on("POST /groups/title") { groupText(it.me, it.json.s("id"), title = it.json.s("title")) }
    on("POST /groups/about") { groupText(it.me, it.json.s("id"), about = it.json.s("about")) }
    on("POST /groups/admin") { groupAdmin(it.me, it.json.s("id"), it.json.s("nick"), it.json.l("rights").toInt()) }
    on("POST /groups/invite") { groupInvite(it.me, it.json.s("id"), it.json.b("reset")) }
    on("GET /groups/preview") { groupPreview(it.me, it.q("code")) }
    on("POST /groups/join") { groupJoin(it.me, it.json.s("code")) }
    on("POST /groups/avatar") { groupAvatar(it.me, it.q("id"), it.body) }
    on("POST /groups/delete") { groupDelete(it.me, it.json.s("id")) }
    on("POST /groups/perms") { groupPerms(it.me, it.json.s("id"), it.json.l("perms").toInt()) }
    on("POST /groups/member") { groupMember(it.me, it.json) }
    on("POST /channels/create") { createChannel(it.me, it.json) }
    on("POST /channels/slug") { channelSlug(it.me, it.json.s("id"), it.json.s("slug")) }
    on("GET /channels/check") { channelCheck(it.q("slug"), it.q("id")) }
    on("POST /channels/join") { channelJoin(it.me, it.json.s("id")) }
    on("POST /channels/discussion") { channelDiscussion(it.me, it.json.s("id"), it.json.s("group")) }
    on("POST /channels/discussion/open") { openDiscussion(it.me, it.json.s("id")) }
    // friends, support, calls
    on("GET /friends") { friends(it.me) }
    on("POST /friends/*") { friendAct(it.me, it.tail("/friends/"), it.json.s("nick")) }
    on("POST /support/tickets") { obj("peer" to "t-" + openTicket(it.me).ticket) }
    on("POST /calls/start") { callStart(it.me, it.json.s("to"), it.json.b("video")) }
    on("POST /calls/signal") { callSignal(it.me, it.json.s("call"), it.json.s("type"), it.json.s("data")) }
    on("GET /calls/wait") { callWait(it.me, if (it.q("peek") == "1") -1 else it.ql("since")) }
}

private class Api(val stub: Stub) {
    fun handle(ex: HttpExchange) = try { respond(ex) } finally { ex.close() }

    private fun respond(ex: HttpExchange) {
        val out: Raw = try {
            val req = Req(ex, ex.requestBody.readBytes())
            val key = ex.requestMethod + " " + req.path
            val route = routes[key] ?: routes.entries.firstOrNull { (k, _) ->
                k.endsWith("/*") && key.startsWith(k.dropLast(1)) && key.length > k.length - 1
            }?.value ?: fail(404, "no route $key")
            val r = stub.lock.withLock {
                if (route.auth) auth(req)
                route.fn(stub, req)
            }
            r as? Raw ?: Raw(j(r).toString().toByteArray(), "application/json")
        } catch (e: HttpError) {
            status(e.code, obj("error" to (e.message ?: "")))
        } catch (e: Exception) {
            e.printStackTrace()
            status(500, obj("error" to e.toString()))
        }
        ex.responseHeaders.set("Content-Type", out.type)
        ex.sendResponseHeaders(out.code, if (out.bytes.isEmpty()) -1 else out.bytes.size.toLong())
        if (out.bytes.isNotEmpty()) ex.responseBody.use { it.write(out.bytes) }
    }

    private fun auth(req: Req) {
        val token = req.ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim() ?: ""
        val s = stub.sessions[token] ?: fail(401, "unknown token")
        val u = stub.users[s.user] ?: fail(401, "no account")
        s.lastUsed = now(); u.lastActive = now()
        req.session = s; req.me = u
    }
}
