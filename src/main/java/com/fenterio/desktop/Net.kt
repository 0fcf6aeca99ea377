package com.fenterio.desktop

import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Client for the server's HTTP API over plain HttpURLConnection. The
 * suspend calls run their requests on Dispatchers.IO.
 */
object Net {
  /**
   * Unknown keys are ignored, so the server can add fields without breaking decodeFromJsonElement.
   */
  private val json = Json { ignoreUnknownKeys = true }

  /**
   * Bearer token for authed calls. When the chat list answers 401 for a
   * non-empty token, that token is put into [expiredSession].
   */
  var token: String = ""

  /** Sets the token that authorises every later call. */
  @JvmName("putToken") fun setToken(t: String) { token = t }

  val expiredSession = MutableStateFlow<String?>(null)

  /** Starts a device link → (code, expiresAt), or null on any failure. */
  fun startLink(nick: String): Pair<String, Long>? = runCatching {
    // "Windows" is used only when the os.name property is null.
    val device = "PC, " + (System.getProperty("os.name") ?: "Windows")
    val o = json.parseToJsonElement(
      post(MeowConfig.API_BASE + "/link/start",
        """{"nick":${nick.jsonStr()},"device":${device.jsonStr()}}""", null)
    ).jsonObject
    // A missing or non-numeric expiresAt becomes 0. Any failure, HTTP errors included, gives null
    // for the whole pair.
    Pair(o.str("code"), o["expiresAt"]?.jsonPrimitive?.longOrNull ?: 0)
  }.getOrNull()

  /** One poll of a link code → (state, nick, token), or null on any failure */
  fun linkStatus(code: String): Triple<String, String, String>? = runCatching {
    val o = json.parseToJsonElement(
      get(MeowConfig.API_BASE + "/link/status?code=" + code.enc(), null)
    ).jsonObject
    Triple(o.str("state"), o.str("nick"), o.str("token"))
  }.getOrNull()

  /** Opens a support ticket; returns the peer of its chat */
  suspend fun createSupportTicket(): String? = io {
    json.parseToJsonElement(
      post(MeowConfig.API_BASE + "/support/tickets", "{}", token)
    ).jsonObject.str("peer")
  }

  /**
   * No rev is sent here.
   */
  suspend fun chats(): List<ChatView>? = chatsSince("")?.first

  /**
   * The chat list and its rev. With a known [rev] the server may answer
   * "same", and then the list is null.
   */
  suspend fun chatsSince(rev: String): Pair<List<ChatView>?, String>? = io {
    // The token is read once, so a 401 is blamed on the token that actually went out even if
    // [token] changes while the request runs.
    val tokenNow = token
    val body = try {
      get(MeowConfig.API_BASE + "/chats" + if (rev.isEmpty()) "" else "?rev=" + rev.enc(), tokenNow)
    } catch (e: IllegalStateException) {
      // Only a 401 for a non-empty token is reported. The exception is rethrown either way, so
      // callers still see the failure.
      if ((e.message ?: "").startsWith("HTTP 401:") && tokenNow.isNotEmpty())
        expiredSession.value = tokenNow
      throw e
    }
    val o = json.parseToJsonElement(body).jsonObject
    // On "same" no chat list is parsed; only the new rev is returned.
    if (o.bool("same")) return@io null to o.str("rev")
    val chats = o["chats"]?.jsonArray?.map {
      val c = it.jsonObject
      val w = c.str("with")
      // A chat with no title falls back to its "with" value.
      ChatView(w, c.str("title").ifEmpty { c.str("with") }, c.str("lastMessage"),
        c.long("updatedAt"), c.bool("online"), c.long("lastSeen"),
        c.long("unread").toInt(), c.bool("lastMine"), c.bool("lastRead"),
        c.str("lastKind"), c.bool("pinned"), c.bool("muted"), c.bool("archived"),
        c.bool("typing"), c.bool("bot"), c.bool("group"), c.long("members").toInt(),
        c.str("lastFrom"), c.str("typingWho"),
        c.bool("verified"), c.bool("channel"), c.long("mentions").toInt(),
        c.long("mentionId"), c.str("mentionText"), c.str("mentionFrom"))
    } ?: emptyList()
    chats to o.str("rev")
  }

  /**
   * Loads one chat: [after] and a positive [before] bound the messages,
   * a non-empty [rev] is sent along so the server can answer "same".
   */
  suspend fun conversation(nick: String, before: Long = 0, after: Long = 0,
                           rev: String = ""): Conversation? = io {
    // "after" is always sent, 0 included. "before" is sent only when positive, and "rev" only when
    // non-empty.
    val q = "with=" + nick.enc() + "&after=" + after +
      (if (before > 0) "&before=$before" else "") +
      (if (rev.isNotEmpty()) "&rev=${rev.enc()}" else "")
    val o = json.parseToJsonElement(
      get(MeowConfig.API_BASE + "/messages?$q", token)
    ).jsonObject
    Conversation(
      o.str("peer").ifEmpty { nick }, o.bool("online"), o.long("lastSeen"),
      o["messages"]?.jsonArray?.map { it.toMsg() } ?: emptyList(),
      o.str("title"), o.bool("typing"), o.bool("bot"),
      o.long("firstUnread"), (o["pinned"] as? JsonObject)?.toMsg(),
      o.bool("blocked"), o.bool("blockedMe"), o.str("rev"), o.bool("same"),
      o.bool("group"), o.long("members").toInt(), o.long("onlineCount").toInt(),
      o.str("typingWho"), o.bool("verified"),
      o.long("rights").toInt(),
      o["canText"]?.jsonPrimitive?.booleanOrNull ?: true,
      o["canMedia"]?.jsonPrimitive?.booleanOrNull ?: true,
      o.bool("channel"), o["joined"]?.jsonPrimitive?.booleanOrNull ?: true,
      o.str("slug"), o.str("discussion"),
      o.botButtons(), o.bool("typed"),
      o.long("ticketNumber"), o.bool("ticketClosed"), o.bool("ticketMine"),
      o.bool("ticketClaimed"), o.str("ticketAssignee"))
  }

  suspend fun search(q: String): List<String>? = io {
    // A leading "@" is dropped before the query is sent.
    val url = MeowConfig.API_BASE + "/search?q=${q.removePrefix("@").enc()}"
    json.parseToJsonElement(get(url, token)).jsonObject["users"]?.jsonArray
      ?.map { it.jsonObject.str("nick") } ?: emptyList()
  }

  suspend fun send(nick: String, text: String, replyTo: Long = 0,
                   media: String = ""): MsgView? = io {
    val url = MeowConfig.API_BASE + "/messages/send"
    val body = """{"to":""" + nick.jsonStr() + ""","body":""" + text.jsonStr() +
      ""","replyTo":$replyTo,"media":""" + media.jsonStr() + "}"
    json.parseToJsonElement(post(url, body, token)).toMsg()
  }

  suspend fun edit(id: Long, text: String) =
    ok("/messages/edit", """{"id":$id,"body":${text.jsonStr()}}""")

  suspend fun delete(ids: List<Long>, forAll: Boolean) =
    ok("/messages/delete", """{"ids":[${ids.joinToString(",")}],"forAll":$forAll}""")

  suspend fun react(id: Long, emoji: String) =
    ok("/messages/react", """{"id":$id,"emoji":${emoji.jsonStr()}}""")

  suspend fun pin(id: Long, pin: Boolean) =
    ok("/messages/pin", """{"id":$id,"pin":$pin}""")

  suspend fun forward(ids: List<Long>, to: String) =
    ok("/messages/forward", """{"ids":[${ids.joinToString(",")}],"to":${to.jsonStr()}}""")

  suspend fun typing(to: String) =
    ok("/typing", """{"to":${to.jsonStr()}}""")

  suspend fun clearChat(with: String, forAll: Boolean) =
    ok("/chats/clear", """{"with":${with.jsonStr()},"forAll":$forAll}""")

  suspend fun endSession(id: String) =
    ok("/sessions/end", """{"id":${id.jsonStr()}}""")

  suspend fun createGroup(title: String, members: List<String>): String? = io {
    val names = members.joinToString(",", "[", "]") { it.jsonStr() }
    json.parseToJsonElement(post(MeowConfig.API_BASE + "/groups/create",
      """{"title":${title.jsonStr()},"members":$names}""", token)
    ).jsonObject.str("peer")
  }

  suspend fun groupInfo(id: String) = io {
    json.decodeFromJsonElement<GroupView>(
      json.parseToJsonElement(get(MeowConfig.API_BASE + "/groups/info?id=${id.enc()}", token)))
  }

  suspend fun groupAdd(id: String, nick: String) =
    ok("/groups/add", """{"id":${id.jsonStr()},"nick":${nick.jsonStr()}}""")

  suspend fun groupLeave(id: String) =
    ok("/groups/leave", """{"id":${id.jsonStr()}}""")

  suspend fun groupKick(id: String, nick: String) =
    ok("/groups/kick", """{"id":${id.jsonStr()},"nick":${nick.jsonStr()}}""")

  suspend fun groupTitle(id: String, title: String) =
    ok("/groups/title", """{"id":${id.jsonStr()},"title":${title.jsonStr()}}""")

  suspend fun groupAbout(id: String, about: String) =
    ok("/groups/about", """{"id":${id.jsonStr()},"about":${about.jsonStr()}}""")

  suspend fun groupAdmin(id: String, nick: String, rights: Int) =
    ok("/groups/admin", """{"id":${id.jsonStr()},"nick":${nick.jsonStr()},"rights":$rights}""")

  /** The group's invite link; [reset] asks the server for a new one. */
  suspend fun groupInvite(id: String, reset: Boolean): String? = io {
    json.parseToJsonElement(post(MeowConfig.API_BASE + "/groups/invite",
      """{"id":${id.jsonStr()},"reset":$reset}""", token))
      .jsonObject.str("link")
  }

  suspend fun groupPreview(code: String): InviteView? = io {
    json.decodeFromJsonElement<InviteView>(
      json.parseToJsonElement(get(MeowConfig.API_BASE + "/groups/preview?code=${code.enc()}", token)))
  }

  /** Joins by code → the group's peer (null if the server returned none). */
  suspend fun groupJoin(code: String): String? = io {
    json.parseToJsonElement(post(MeowConfig.API_BASE + "/groups/join",
      """{"code":${code.jsonStr()}}""", token)).jsonObject.str("peer").ifEmpty { null }
  }

  suspend fun groupAvatar(id: String, bytes: ByteArray) = io {
    val c = conn(MeowConfig.API_BASE + "/groups/avatar?id=${id.enc()}", "POST", token)
    c.doOutput = true
    c.setRequestProperty("Content-Type", "image/jpeg")
    c.outputStream.use { it.write(bytes) }
    read(c); true
  } ?: false

  /** Creates a channel → (peer, 200), or (null, the HTTP status; 0 when none is known). */
  suspend fun createChannel(title: String, about: String, slug: String): Pair<String?, Int> = withContext(Dispatchers.IO) {
    try {
      val r = json.parseToJsonElement(post("${MeowConfig.API_BASE}/channels/create",
        """{"title":${title.jsonStr()},"about":${about.jsonStr()},"slug":${slug.jsonStr()}}""", token)).jsonObject
      r.str("peer") to 200
    } catch (t: Throwable) {
      // The status comes from an "HTTP <n>" pattern in the error message, or 0 when the message
      // has none.
      val code = Regex("HTTP (\\d+)").find(t.message ?: "")?.groupValues?.get(1)?.toIntOrNull() ?: 0
      null to code
    }
  }

  suspend fun channelSlug(id: String, slug: String) =
    ok("/channels/slug", """{"id":${id.jsonStr()},"slug":${slug.jsonStr()}}""")

  suspend fun channelCheck(slug: String, id: String = ""): Pair<Boolean, String>? = io {
    val o = json.parseToJsonElement(get(MeowConfig.API_BASE +
      "/channels/check?slug=${slug.enc()}&id=${id.enc()}", token)).jsonObject
    Pair(o.bool("free"), o.str("why"))
  }

  suspend fun channelJoin(id: String) =
    ok("/channels/join", """{"id":${id.jsonStr()}}""")

  /**
   * Opens a channel's discussion group and returns its peer, which must
   * be a 34-character "g-" id.
   */
  suspend fun openDiscussion(id: String): String? = io {
    val o = json.parseToJsonElement(post(MeowConfig.API_BASE + "/channels/discussion/open",
      """{"id":${id.jsonStr()}}""", token)).jsonObject
    // Throws IllegalArgumentException unless the peer is "g-" followed by 32 more characters.
    o.str("peer").also { require(it.startsWith("g-") && it.length == 34) }
  }

  /** Sets the channel's discussion group. */
  suspend fun channelDiscussion(id: String, group: String) =
    ok("/channels/discussion", """{"id":${id.jsonStr()},"group":${group.jsonStr()}}""")

  suspend fun groupDelete(id: String) =
    ok("/groups/delete", """{"id":${id.jsonStr()}}""")

  suspend fun resolve(name: String): String? = io {
    val o = json.parseToJsonElement(get(
      MeowConfig.API_BASE + "/resolve?channel=" + name.enc(), token)).jsonObject
    // Other kinds, or a missing kind, give null.
    if (o.str("kind") == "channel") o.str("peer") else null
  }

  suspend fun verify(nick: String, on: Boolean) =
    ok("/verify", """{"nick":${nick.jsonStr()},"on":$on}""")

  suspend fun groupPerms(id: String, perms: Int) =
    ok("/groups/perms", """{"id":${id.jsonStr()},"perms":$perms}""")

  suspend fun groupMute(id: String, nick: String, muted: Int) =
    ok("/groups/member", """{"id":${id.jsonStr()},"nick":${nick.jsonStr()},"muted":$muted}""")

  suspend fun groupBan(id: String, nick: String, on: Boolean) =
    ok("/groups/member", """{"id":${id.jsonStr()},"nick":${nick.jsonStr()},"ban":$on}""")

  // ---- friends and calls ----

  suspend fun friends() = io {
    json.decodeFromJsonElement<FriendsView>(
      json.parseToJsonElement(get(MeowConfig.API_BASE + "/friends", token)))
  }

  suspend fun friendAct(act: String, nick: String) = io {
    json.parseToJsonElement(post(MeowConfig.API_BASE + "/friends/$act",
      """{"nick":${nick.jsonStr()}}""", token))
      .jsonObject.str("state")
  }

  /** Starts a call: the server's raw JSON answer */
  suspend fun callStart(nick: String, video: Boolean): JsonObject? = io {
    json.parseToJsonElement(post(MeowConfig.API_BASE + "/calls/start",
      """{"to":${nick.jsonStr()},"video":$video}""", token)).jsonObject
  }

  suspend fun callSignal(call: String, type: String, data: String = ""): JsonObject? = io {
    json.parseToJsonElement(post(MeowConfig.API_BASE + "/calls/signal",
      """{"call":${call.jsonStr()},"type":${type.jsonStr()},"data":${data.jsonStr()}}""", token)).jsonObject
  }

  /** since<0 → a peek; ≥0 → waits (up to a 40 s read timeout) for events after [since] */
  suspend fun callWait(since: Long): JsonObject? = io {
    // A negative [since] sends peek=1 and no since value.
    val q = if (since < 0) "peek=1" else "since=$since"
    val c = conn(MeowConfig.API_BASE + "/calls/wait?$q", "GET", token)
    // Long poll. The read timeout has to outlast the server's wait, or a quiet call ends in
    // SocketTimeoutException.
    c.readTimeout = 40_000
    json.parseToJsonElement(read(c)).jsonObject
  }

  suspend fun setHideSeen(hide: Boolean) =
    ok("/privacy", """{"hideSeen":$hide}""")

  suspend fun block(nick: String, on: Boolean) =
    ok("/block", """{"nick":${nick.jsonStr()},"on":$on}""")

  /** One chat's state, asking only for messages after Long.MAX_VALUE. */
  suspend fun peerState(nick: String) = conversation(nick, 0, Long.MAX_VALUE)

  /** Photos shared with [nick], as photo MsgView cards. */
  suspend fun sharedPhotos(nick: String): List<MsgView>? = io {
    val url = MeowConfig.API_BASE + "/media/list?with=" + nick.enc()
    json.parseToJsonElement(get(url, token)).jsonObject["photos"]?.jsonArray?.map {
      val o = it.jsonObject
      MsgView(o.long("id"), "", o.bool("mine"), o.long("timestamp"), false, false, false,
        "photo", o.str("media"), o.long("w").toInt(), o.long("h").toInt())
    } ?: emptyList()
  }

  /** Set any mix of pinned/muted/archived (null = not sent). */
  suspend fun chatPrefs(with: String, pinned: Boolean? = null,
                        muted: Boolean? = null, archived: Boolean? = null): Boolean {
    // Only non-null flags are written. pinned = true alone gives {"with":"x","pinned":true}.
    val sb = StringBuilder("""{"with":""").append(with.jsonStr())
    if (pinned != null) sb.append(""","pinned":$pinned""")
    if (muted != null) sb.append(""","muted":$muted""")
    if (archived != null) sb.append(""","archived":$archived""")
    sb.append("}")
    return ok("/chats/prefs", sb.toString())
  }

  suspend fun searchMessages(q: String): List<FoundView>? = io {
    val url = MeowConfig.API_BASE + "/search/messages?q=${q.enc()}"
    json.parseToJsonElement(get(url, token)).jsonObject["messages"]?.jsonArray
      ?.map { json.decodeFromJsonElement<FoundView>(it) } ?: emptyList()
  }

  suspend fun sessions(): List<SessionView>? = io {
    json.parseToJsonElement(get(MeowConfig.API_BASE + "/sessions", token))
      .jsonObject["sessions"]?.jsonArray?.map { json.decodeFromJsonElement<SessionView>(it) } ?: emptyList()
  }

  // ---- chunked uploads with progress ----

  /** Opens an upload session (blocking; run off the UI thread). thumb = small
   *  JPEG preview bytes; for videos pass w/h/dur as well. */
  fun uploadStart(size: Long, name: String, video: Boolean,
                  w: Int, h: Int, dur: Int, thumb: ByteArray?): String {
    // URLEncoder writes spaces as '+'; they are sent as %20 instead
    val n = name.enc().replace("+", "%20")
    val q = "size=$size&name=$n" +
      if (video) "&video=1&w=$w&h=$h&dur=$dur" else ""
    val c = conn(MeowConfig.API_BASE + "/upload/start?$q", "POST", token)
    c.doOutput = true
    c.setRequestProperty("Content-Type", "image/jpeg")
    // A null thumb still sends a request with an empty body.
    c.outputStream.use { it.write(thumb ?: ByteArray(0)) }
    return json.parseToJsonElement(read(c)).jsonObject.str("id")
  }

  /** Confirmed byte count, or -1 when the server answers 404 for the id. */
  fun uploadStatus(id: String): Long {
    val c = conn(MeowConfig.API_BASE + "/upload/status?id=${id.enc()}", "GET", token)
    // Only 404 maps to -1; any other non-2xx status throws from read().
    if (c.responseCode == 404) { c.disconnect(); return -1 }
    return json.parseToJsonElement(read(c)).jsonObject.long("have")
  }

  /**
   * Sends [length] bytes from [source] at [offset], reporting the bytes
   * written so far through [progress]. Returns the server's byte count,
   * or -1 on 404.
   */
  fun uploadChunk(id: String, offset: Long, length: Int,
                  source: InputStream, progress: (Long) -> Unit): Long {
    val c = conn(MeowConfig.API_BASE + "/upload/chunk?id=${id.enc()}&offset=$offset", "PUT", token)
    c.doOutput = true
    // Each chunk gets 120 s to be acknowledged.
    c.readTimeout = 120_000
    // Fixed-length mode makes the request body exactly [length] bytes. A short source fails the
    // check below instead of sending a truncated chunk.
    c.setFixedLengthStreamingMode(length)
    c.setRequestProperty("Content-Type", "application/octet-stream")
    c.outputStream.use { out ->
      val buf = ByteArray(64 * 1024)
      var left = length
      var sent = 0L
      // [progress] gets the running total for this chunk, not the file offset. With length 100_000
      // it gets 65_536, then 100_000.
      while (left > 0) {
        val n = source.read(buf, 0, minOf(buf.size, left))
        check(n >= 0) { "source ended early" }
        out.write(buf, 0, n)
        left -= n
        sent += n
        progress(sent)
      }
    }
    // read() throws on non-2xx, so the body is read here: a 409 answer
    // still carries the server's byte count
    val code = c.responseCode
    val s = if (code in 200..299) c.inputStream else c.errorStream
    val body = s?.bufferedReader()?.use { it.readText() } ?: ""
    c.disconnect()
    // 404 means the session is gone (-1). 409 is parsed like success, so the caller can resume
    // from the returned "have".
    if (code == 404) return -1
    if (code !in 200..299 && code != 409) error("HTTP $code: $body")
    return json.parseToJsonElement(body).jsonObject.long("have")
  }

  /** Finishes the session; the response is the media's key. A non-empty
   *  [edit] is passed along and gets a longer read timeout; [quality] is
   *  sent only when it is >= 0. */
  fun uploadFinish(id: String, edit: String = "", quality: Int = -1): String {
    val c = conn(MeowConfig.API_BASE + "/upload/finish?id=${id.enc()}" +
      (if (edit.isEmpty()) "" else "&edit=${edit.enc()}") +
      (if (quality >= 0) "&q=$quality" else ""), "POST", token)
    // With an edit the server processes the media before answering, so the wait goes from 60 s to
    // 15 min.
    c.readTimeout = if (edit.isEmpty()) 60_000 else 900_000
    c.doOutput = true
    c.setRequestProperty("Content-Type", "application/json")
    // An empty JSON object is sent as the body; all parameters travel in the query string.
    c.outputStream.use { it.write("{}".toByteArray()) }
    return json.parseToJsonElement(read(c)).jsonObject.str("key")
  }

  /** Uploads the bytes in one request; returns the media key (blocking; run off the UI thread) */
  fun uploadSmall(bytes: ByteArray, contentType: String): String {
    val c = conn(MeowConfig.API_BASE + "/media", "POST", token)
    // 120 s read timeout, since the whole upload travels in one request.
    c.readTimeout = 120_000
    c.doOutput = true
    c.setRequestProperty("Content-Type", contentType)
    c.outputStream.use { it.write(bytes) }
    return json.parseToJsonElement(read(c)).jsonObject.str("key")
  }

  /** Blocking form of send() */
  fun sendOrThrow(nick: String, text: String, replyTo: Long, media: String): MsgView {
    val body = """{"to":""" + nick.jsonStr() + ""","body":""" + text.jsonStr() +
      ""","replyTo":$replyTo,"media":""" + media.jsonStr() + "}"
    return json.parseToJsonElement(post(MeowConfig.API_BASE + "/messages/send", body, token)).toMsg()
  }

  /**
   * Streams full-size bytes to [to] (blocking; caller runs it off the UI
   * thread), reporting the bytes received so far through [progress].
   */
  fun download(key: String, to: File, progress: (Long) -> Unit): Boolean {
    val c = conn(MeowConfig.API_BASE + "/media/$key", "GET", null)
    c.readTimeout = 60_000
    // A non-2xx answer returns false without creating or touching any file. I/O errors after this
    // point propagate.
    if (c.responseCode !in 200..299) { c.disconnect(); return false }
    // written to a ".part" file and renamed only once the stream is complete
    val part = File(to.path + ".part")
    c.inputStream.use { input ->
      part.outputStream().use { out ->
        val buf = ByteArray(64 * 1024)
        var got = 0L
        while (true) {
          val n = input.read(buf)
          if (n < 0) break
          out.write(buf, 0, n)
          got += n
          progress(got)
        }
      }
    }
    c.disconnect()
    // [to] appears only once the whole stream has been written. A false rename leaves the data in
    // the ".part" file.
    return part.renameTo(to)
  }

  /** Saves /media/<key>/loop to [to]; false on any failure */
  fun downloadLoop(key: String, to: File): Boolean = runCatching {
    val c = conn(MeowConfig.API_BASE + "/media/$key/loop", "GET", null)
    c.readTimeout = 60_000
    // Inside the inline runCatching this returns false from downloadLoop itself.
    if (c.responseCode !in 200..299) { c.disconnect(); return false }
    val part = File(to.path + ".part")
    // Unlike download, this creates the parent directory first.
    to.parentFile?.mkdirs()
    c.inputStream.use { input -> part.outputStream().use { input.copyTo(it, 64 * 1024) } }
    c.disconnect()
    part.renameTo(to)
  }.getOrDefault(false)

  /** The thumbnail bytes stored for a media key */
  suspend fun mediaThumb(key: String): ByteArray? = io {
    val c = conn(MeowConfig.API_BASE + "/media/$key/thumb", "GET", null)
    // Reads the stream directly instead of through read(), so a non-2xx status surfaces as the
    // IOException from inputStream, not "HTTP <code>".
    c.inputStream.use { it.readBytes() }.also { c.disconnect() }
  }

  /** Reports this client's device, app and OS */
  suspend fun setDevice(device: String, app: String, os: String) =
    ok("/sessions/device",
      """{"device":${device.jsonStr()},"app":${app.jsonStr()},"os":${os.jsonStr()}}""")

  /** Uploads the bytes; returns their media key */
  suspend fun uploadMedia(bytes: ByteArray, contentType: String, name: String = ""): String? = io {
    // a non-empty name rides as ?name=, with the same %20-not-'+' rule as uploadStart
    val url = MeowConfig.API_BASE + "/media" +
      if (name.isEmpty()) "" else "?name=${name.enc().replace("+", "%20")}"
    // a longer read timeout than conn's 12 s default
    val c = conn(url, "POST", token)
    // 300 s read timeout.
    c.readTimeout = 300_000
    c.doOutput = true
    c.setRequestProperty("Content-Type", contentType)
    c.outputStream.use { it.write(bytes) }
    json.parseToJsonElement(read(c)).jsonObject.str("key")
  }

  /** Fetches full-size bytes for a stored key */
  suspend fun media(key: String): ByteArray? = io {
    val c = conn(MeowConfig.API_BASE + "/media/$key", "GET", null)
    // Same as mediaThumb: errors come from inputStream, not from read().
    c.inputStream.use { it.readBytes() }.also { c.disconnect() }
  }

  private suspend fun ok(path: String, body: String): Boolean = io {
    // A failed request gives false.
    post(MeowConfig.API_BASE + path, body, token); true
  } ?: false

  /** A profile card: this account's own when [nick] is empty, else that user's */
  suspend fun profile(nick: String = ""): ProfileInfo? = io {
    val url = if (nick.isEmpty()) MeowConfig.API_BASE + "/profile"
      else MeowConfig.API_BASE + "/profile?nick=" + nick.enc()
    val o = json.parseToJsonElement(get(url, token)).jsonObject
    ProfileInfo(
      o.str("name").ifEmpty { o.str("nick") }, o.str("bio"),
      o.bool("hideSeen"), o.bool("bot"), o.bool("verified"),
      o["game"]?.let { runCatching { json.decodeFromJsonElement<GameCard>(it) }.getOrNull() },
      o["perms"]?.let { runCatching { json.decodeFromJsonElement<RankPerms>(it) }.getOrNull() } ?: RankPerms(),
      o.bool("canVerify"))
  }

  /** Renames this account; returns the name the server sends back */
  suspend fun setName(name: String): String? = io {
    json.parseToJsonElement(post(MeowConfig.API_BASE + "/profile/name",
      """{"name":${name.jsonStr()}}""", token))
      .jsonObject.str("name")
  }

  /** Ends the session of [auth] server-side; false when [auth] is empty */
  suspend fun logout(auth: String): Boolean = io {
    // [auth] is passed explicitly, so another session's token can be ended; an empty one makes no
    // request.
    if (auth.isEmpty()) false
    else { post(MeowConfig.API_BASE + "/logout", "{}", auth); true }
  } ?: false

  /** Reports online/offline for [auth]; false when [auth] is empty */
  suspend fun presence(online: Boolean, auth: String = token): Boolean = io {
    // The default is [token] as it stands at call time; an empty one makes no request.
    if (auth.isEmpty()) false
    else { post(MeowConfig.API_BASE + "/presence", """{"online":$online}""", auth); true }
  } ?: false

  /** Uploads the bytes as the avatar; true on success */
  suspend fun uploadAvatar(bytes: ByteArray, contentType: String): Boolean = io {
    val c = conn(MeowConfig.API_BASE + "/avatar", "POST", token)
    c.doOutput = true
    c.setRequestProperty("Content-Type", contentType)
    c.outputStream.use { it.write(bytes) }
    read(c)
    true
  } ?: false

  /** Uploads an mp4 avatar as multipart; returns the new avatar
   *  version. Builds the multipart by hand. */
  suspend fun uploadAvatarVideo(file: File, edit: String = ""): String =
    withContext(Dispatchers.IO) {
      // The boundary differs per call because it is built from System.nanoTime().
      val boundary = "----GammaMEWM" + System.nanoTime()
      val c = conn(MeowConfig.API_BASE + "/avatar/video", "POST", token)
      c.doOutput = true
      c.readTimeout = 300_000
      c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
      c.outputStream.use { out ->
        // a non-empty edit goes along as an "edit" form field
        if (edit.isNotEmpty()) {
          out.write("--$boundary\r\nContent-Disposition: form-data; name=\"edit\"\r\n\r\n$edit\r\n"
            .toByteArray())
        }
        out.write("--$boundary\r\nContent-Disposition: form-data; name=\"video\"; filename=\"avatar.mp4\"\r\nContent-Type: video/mp4\r\n\r\n"
          .toByteArray())
        file.inputStream().use { it.copyTo(out) }
        // A closing delimiter ending in "--" ends the multipart body.
        out.write("\r\n--$boundary--\r\n".toByteArray())
      }
      (json.parseToJsonElement(read(c)).jsonObject["ver"] as? JsonPrimitive)
        ?.contentOrNull ?: ""
    }

  /** Avatar bytes of [nick]: empty when there is none, null when the fetch fails */
  suspend fun avatar(nick: String): ByteArray? = io {
    val c = conn("${MeowConfig.API_BASE}/avatar/${nick.enc().replace("+", "%20")}", "GET", null)
    when (c.responseCode) {
      200 -> c.inputStream.use { s -> s.readBytes() }.also { c.disconnect() }
      // An empty array means no avatar; null means the request failed.
      404 -> ByteArray(0).also { c.disconnect() }
      else -> { c.disconnect(); null }
    }
  }

  /** Загрузить видео-аватарку. Возвращает null при успехе, иначе — понятную причину. */
  suspend fun uploadAvatarVideo(edit: String, file: File): String? = withContext(Dispatchers.IO) {
    try {
      val c = conn(
        "${MeowConfig.API_BASE}/avatar/video/raw" + (if (edit.isEmpty()) "" else "?edit=${edit.enc()}"),
        "POST", token)
      // A 180000 ms (three-minute) wait for the response after a large upload.
      c.doOutput = true; c.readTimeout = 180000
      c.setFixedLengthStreamingMode(file.length())        // сервер лимитит 60 МБ — без буферизации в RAM
      c.setRequestProperty("Content-Type", "application/octet-stream")
      c.outputStream.use { out -> file.inputStream().use { it.copyTo(out) } }
      val code = c.responseCode; c.disconnect()
      // Any 2xx status is success (null); each other status maps to its own message.
      when (code) {
        in 200..299 -> null
        501 -> tr("Сервер пока не умеет видео-аватарки")
        403 -> tr("Анимированная аватарка доступна с донат-ранга")
        413, 400 -> tr("Видео не подходит (до 60 МБ, mp4, mov или webm)")
        else -> tr("Не удалось загрузить видео")
      }
    } catch (t: Throwable) { tr("Нет связи с сервером") }
  }

  suspend fun setBio(bio: String): Boolean = io {
    post(MeowConfig.API_BASE + "/profile", """{"bio":${bio.jsonStr()}}""", token); true
  } ?: false

  private fun JsonElement.toMsg(): MsgView =
    json.decodeFromJsonElement(this)

  /**
   * The blocking HttpURLConnection calls run on the IO dispatcher so suspend callers never block
   * their own thread. Every exception inside block also becomes null, like a null result.
   */
  private suspend fun <T> io(block: () -> T?): T? = withContext(Dispatchers.IO) {
    try { block() } catch (t: Throwable) { null }
  }

  private fun get(url: String, token: String?): String =
    read(conn(url, "GET", token))

  private fun post(url: String, body: String, token: String?): String {
    val c = conn(url, "POST", token)
    c.doOutput = true
    c.setRequestProperty("Content-Type", "application/json")
    // toByteArray() encodes as UTF-8.
    c.outputStream.use { it.write(body.toByteArray()) }
    return read(c)
  }

  private fun conn(url: String, method: String, token: String?): HttpURLConnection =
    (URI(url).toURL().openConnection() as HttpURLConnection).apply {
      requestMethod = method
      // 8 s connect and 12 s read are the defaults; long-running calls raise readTimeout after
      // this.
      connectTimeout = 8_000
      readTimeout = 12_000
      // No Authorization header is sent for a null or empty token. The media, thumbnail and avatar
      // fetches pass null.
      if (!token.isNullOrEmpty()) setRequestProperty("Authorization", "Bearer $token")
    }

  /**
   * Every non-2xx status throws IllegalStateException with the message "HTTP <code>: <body>";
   * chatsSince matches that "HTTP 401:" prefix, so the format must stay. A missing error stream
   * gives an empty body. The connection is disconnected before the status check, on success and
   * failure alike.
   */
  private fun read(c: HttpURLConnection): String {
    val code = c.responseCode
    val s = if (code in 200..299) c.inputStream else c.errorStream
    val body = s?.bufferedReader()?.use { it.readText() } ?: ""
    c.disconnect()
    if (code !in 200..299) error("HTTP $code: $body")
    return body
  }

  /**
   * A missing key or JSON null gives "", 0 or false. An object or array under the key throws.
   * longOrNull also parses a quoted number, so "5" gives 5.
   */
  private fun JsonObject.str(k: String) = this[k]?.jsonPrimitive?.contentOrNull ?: ""
  private fun JsonObject.long(k: String) = this[k]?.jsonPrimitive?.longOrNull ?: 0L
  private fun JsonObject.bool(k: String) = this[k]?.jsonPrimitive?.booleanOrNull ?: false

  /**
   * Form encoding writes spaces as '+', which is why uploadStart and uploadMedia rewrite them to
   * %20.
   */
  private fun String.enc() = URLEncoder.encode(this, "UTF-8")
  /**
   * Produces a quoted, escaped JSON string literal (a"b becomes "a\"b"). This is what keeps the
   * hand-built request bodies valid JSON.
   */
  private fun String.jsonStr() = JsonPrimitive(this).toString()
}
