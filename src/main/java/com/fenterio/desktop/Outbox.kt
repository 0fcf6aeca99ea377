package com.fenterio.desktop

import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** The program's background scope: work that outlives any one screen. */
val background = CoroutineScope(SupervisorJob() + Dispatchers.Default)

/**
 * Our sends on their way to the server. Texts go through one lane, media through another, so a
 * long upload never holds up a text. The queue is kept in [dir], so queued sends survive a restart.
 */
object Outbox {
    private val json = Json { ignoreUnknownKeys = true }
    private const val CHUNK = 512 * 1024

    val dir = File(System.getProperty("user.home"), "${MeowConfig.DATA}/outbox")
    private val queue get() = File(dir, "queue.json")

    // Sends the server already took are not kept across a restart.
    internal val _items = MutableStateFlow(
        runCatching { json.decodeFromString<List<Outgoing>>(queue.readText()) }.getOrDefault(emptyList())
            .filter { it.sentAs == 0L },
    )
    val items: StateFlow<List<Outgoing>> = _items

    val wakeText = Channel<Unit>(Channel.CONFLATED)
    val wakeMedia = Channel<Unit>(Channel.CONFLATED)

    fun add(o: Outgoing) {
        _items.update { it + o }
        save()
        wake(o)
    }

    /** Queues a failed send again. */
    fun retry(id: Long) {
        val o = _items.value.firstOrNull { it.id == id } ?: return
        change(id) { it.copy(failed = false, dead = false, progress = -1f) }
        wake(o)
    }

    fun remove(id: Long) = remove(listOf(id))

    /** Drops these rows; the copies we made of their bytes go with them. */
    fun remove(ids: List<Long>) {
        if (ids.isEmpty()) return
        val gone = _items.value.filter { it.id in ids }
        _items.update { l -> l.filterNot { it.id in ids } }
        gone.forEach { o -> File(o.local).takeIf { it.parentFile == dir }?.delete() }
        save()
    }

    private fun wake(o: Outgoing) {
        (if (o.kind.isEmpty()) wakeText else wakeMedia).trySend(Unit)
    }

    private fun change(id: Long, f: (Outgoing) -> Outgoing) {
        _items.update { l -> l.map { if (it.id == id) f(it) else it } }
    }

    @Synchronized
    private fun save() {
        runCatching {
            dir.mkdirs()
            queue.writeText(json.encodeToString(_items.value.filter { it.sentAs == 0L }))
        }
    }

    /** Sends this lane's rows one by one; when none is left, waits for a wake. */
    suspend fun lane(media: Boolean, wake: Channel<Unit>) {
        while (true) {
            val mine = _items.value.filter { it.kind.isNotEmpty() == media && it.sentAs == 0L && !it.dead }
            val next = mine.firstOrNull { !it.failed }
            if (next == null) {
                // Only failed rows left: nothing moves until a retry wakes the lane.
                coroutineScope { (if (mine.isEmpty()) awaitWake(wake) else awaitNextWake(wake))(this) }
                continue
            }
            val sent = runCatching { withContext(Dispatchers.IO) { if (media) sendMedia(next) else sendText(next) } }
            sent.onSuccess { s ->
                change(next.id) { it.copy(sentAs = s.id, media = s.media, progress = -1f) }
                save()
                background.launch(block = removeAfterHold(next))
            }.onFailure { e ->
                // A send whose bytes are gone can never go out.
                val dead = e is FileNotFoundException
                change(next.id) { it.copy(failed = true, dead = dead, progress = -1f) }
                if (dead) save()
            }
        }
    }

    private fun sendText(o: Outgoing): MsgView = Net.sendOrThrow(o.peer, o.body, o.replyTo, "")

    private fun sendMedia(o: Outgoing): MsgView {
        val file = File(o.local)
        if (!file.isFile) throw FileNotFoundException(o.local)
        val key = if (o.big) upload(o, file) else Net.uploadSmall(file.readBytes(), o.type)
        return Net.sendOrThrow(o.peer, o.body, o.replyTo, key)
    }

    /** Chunked upload of a file or video, resuming a session the server still holds. */
    private fun upload(o: Outgoing, file: File): String {
        val size = file.length()
        var id = o.upload
        var have = if (id.isEmpty()) -1L else Net.uploadStatus(id)
        if (have < 0) {
            id = Net.uploadStart(size, o.name.ifEmpty { file.name }, o.kind == "video", o.w, o.h, o.dur, null)
            change(o.id) { it.copy(upload = id) }
            save()
            have = 0
        }
        while (have < size) {
            val length = minOf(CHUNK.toLong(), size - have).toInt()
            val from = have
            val got = file.inputStream().use { input ->
                input.skipNBytes(from)
                Net.uploadChunk(id, from, length, input) { sent ->
                    change(o.id) { it.copy(progress = (from + sent).toFloat() / size) }
                }
            }
            // The session is gone on the server: start over next time.
            if (got < 0) {
                change(o.id) { it.copy(upload = "") }
                error("upload session lost")
            }
            have = got
        }
        return Net.uploadFinish(id, o.edit, o.quality)
    }
}
