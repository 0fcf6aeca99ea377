package com.fenterio.stub

import java.io.ByteArrayInputStream
import java.net.URLConnection
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonObject

// Media kept by key: one-shot uploads, chunked uploads, downloads with /thumb and /loop.

private fun size(bytes: ByteArray): Pair<Int, Int> = runCatching {
    ImageIO.read(ByteArrayInputStream(bytes))?.let { it.width to it.height }
}.getOrNull() ?: (0 to 0)

private fun le(b: ByteArray, at: Int) = (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8) or
    ((b[at + 2].toInt() and 0xFF) shl 16) or ((b[at + 3].toInt() and 0xFF) shl 24)

/** A voice note (the client's "MEOWV1" format) → its length in whole seconds, else null. */
private fun voiceSeconds(b: ByteArray): Int? {
    if (b.size < 14 || String(b, 0, 6, Charsets.ISO_8859_1) != "MEOWV1") return null
    val rate = le(b, 6).takeIf { it > 0 } ?: return 0
    return ((le(b, 10).toLong() * 1000 / rate + 999) / 1000).toInt()
}

private fun Stub.keep(bytes: ByteArray, type: String, kind: String, name: String, w: Int, h: Int, dur: Int, thumb: ByteArray?): String {
    var key = hex(24)
    while (key in media) key = hex(24)
    media[key] = Media(key, bytes, type, kind, name, w, h, dur, thumb)
    return key
}

/** POST /media: the kind follows the bytes (voice note, image, video, else a file). */
internal fun Stub.uploadMedia(me: User, bytes: ByteArray, type: String, name: String): JsonObject {
    if (bytes.isEmpty()) fail(400, "empty upload")
    val voice = voiceSeconds(bytes)
    val key = when {
        voice != null -> keep(bytes, "application/octet-stream", "voice", name, 0, 0, voice, null)
        type.startsWith("image/") -> size(bytes).let { (w, h) -> keep(bytes, type, "photo", name, w, h, 0, null) }
        type.startsWith("video/") -> keep(bytes, type, "video", name, 0, 0, 0, null)
        else -> keep(bytes, type.ifEmpty { "application/octet-stream" }, "file", name, 0, 0, 0, null)
    }
    return obj("key" to key)
}

/** GET /media/<key>, /media/<key>/thumb (the thumb sent at upload/start, else the media), /media/<key>/loop. */
internal fun Stub.mediaGet(tail: String): Raw {
    val m = media[tail.substringBefore('/')] ?: fail(404, "no such media")
    return when (tail.substringAfter('/', "")) {
        "" , "loop" -> Raw(m.bytes, m.type)
        "thumb" -> m.thumb?.takeIf { it.isNotEmpty() }?.let { Raw(it, imageType(it)) } ?: Raw(m.bytes, m.type)
        else -> fail(404, "no such media")
    }
}

internal fun Stub.sharedPhotos(me: User, with: String): JsonObject {
    val c = chatOf(with, me) ?: fail(404, "no such chat")
    if (!canRead(c, me)) fail(403, "not a member")
    return obj("photos" to visible(c, me).filter { it.kind == "photo" }.reversed().map {
        obj("id" to it.id, "mine" to (it.from == me.key), "timestamp" to it.at, "media" to it.media, "w" to it.w, "h" to it.h)
    })
}

internal fun Stub.uploadStart(me: User, r: Req): JsonObject {
    val size = r.ql("size")
    if (size <= 0) fail(400, "size must be positive")
    var id = hex(24)
    while (id in uploads) id = hex(24)
    uploads[id] = Upload(id, me.key, size, r.q("name"), r.q("video") == "1",
        r.ql("w").toInt(), r.ql("h").toInt(), r.ql("dur").toInt(), r.body.takeIf { it.isNotEmpty() })
    return obj("id" to id)
}

private fun Stub.upload(me: User, id: String) = uploads[id]?.takeIf { it.owner == me.key } ?: fail(404, "no such upload")

internal fun Stub.uploadStatus(me: User, id: String) = obj("have" to upload(me, id).data.size().toLong())

/** PUT /upload/chunk: appends at [offset]; 409 with the bytes held when the offset is not where it ends. */
internal fun Stub.uploadChunk(me: User, id: String, offset: Long, bytes: ByteArray): Any {
    val u = upload(me, id)
    val have = u.data.size().toLong()
    if (offset != have) return status(409, obj("have" to have))
    if (have + bytes.size > u.size) fail(400, "past the declared size ${u.size}")
    u.data.write(bytes)
    return obj("have" to u.data.size().toLong())
}

internal fun Stub.uploadFinish(me: User, id: String): Any {
    val u = upload(me, id)
    val have = u.data.size().toLong()
    if (have != u.size) return status(409, obj("have" to have))
    uploads.remove(id)
    val type = URLConnection.guessContentTypeFromName(u.name) ?: if (u.video) "video/mp4" else "application/octet-stream"
    return obj("key" to keep(u.data.toByteArray(), type, if (u.video) "video" else "file", u.name, u.w, u.h, u.dur, u.thumb))
}
