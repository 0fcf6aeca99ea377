package com.fenterio.desktop

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.asComposeImageBitmap
import java.io.File
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data

/**
 * Resolves a content-id to its decoded animation. Fetched media is cached on disk so it is
 * downloaded once and survives restarts; decoded results are kept in memory and observed reactively.
 */
object Photos {
    /** Decoded media by content-id. Observed reactively. */
    private val frames: SnapshotStateMap<String, Anim> = mutableStateMapOf<String, Anim>()
    /**
     * Ids whose fetch is in flight or finished; an id leaves this set only when its fetch returns
     * no bytes, so a later call retries it.
     */
    private val asked = HashSet<String>()
    private val dir = File(System.getProperty("user.home"), "${MeowConfig.DATA}/media")

    /** The animation for a content-id, or null while it loads (or if it can't be fetched). */
    fun of(key: String): Anim? = frames[key]

    /**
     * Make sure [key] is (or is being made) decoded. `asked` guards against more than one fetch per id.
     * Disk cache first, network only on a miss. A fetch that comes back empty is *retryable* (we un-ask the key).
     */
    suspend fun ensure(key: String) {
        // Empty ids are never fetched, and a decoded id short-circuits before being added here, so
        // the set never gains it twice.
        if (key.isEmpty() || key in frames || !asked.add(key)) return // resolved or already asked: no fetch
        val file = fileFor(key)
        val bytes = runCatching { file?.takeIf { it.isFile }?.readBytes() }.getOrNull()
            ?: Net.media(key)?.also { b -> file?.let { f -> runCatching { dir.mkdirs(); f.writeBytes(b) } } } // one network fetch, persisted
        if (bytes == null) { asked.remove(key); return } // retryable
        // Bytes that fail to decode leave the id in asked, so it is not refetched in this run.
        decode(bytes)?.let { frames[key] = it }
    }

    /**
     * Resolve the thumbnail for [key]. Cache-first (disk, persisted under the `t_`-prefixed key), one network
     * fetch + persist on a miss. Shares [frames]/[asked] with [ensure] (the `t_` prefix keeps the keyspaces
     * disjoint). A fetch that comes back empty is retryable.
     */
    suspend fun ensureThumb(key: String) {
        val k = "t_$key"
        if (key.isEmpty() || k in frames || !asked.add(k)) return // resolved or already asked: no second fetch
        val file = fileFor(k)
        val bytes = runCatching { file?.takeIf { it.isFile }?.readBytes() }.getOrNull()
            ?: Net.mediaThumb(key)?.also { b -> file?.let { f -> runCatching { dir.mkdirs(); f.writeBytes(b) } } } // one network fetch, persisted
        if (bytes == null) { asked.remove(k); return }
        decode(bytes)?.let { frames[k] = it }
    }

    /**
     * Seed a just-sent local file so it renders instantly (we already have its bytes — no fetch).
     * Keyed by [id].
     */
    fun local(id: String, bytes: ByteArray) {
        decode(bytes)?.let { frames[id] = it }
    }

    /**
     * Write [bytes] under [key] in the on-disk media cache; failures are ignored.
     */
    fun keep(key: String, bytes: ByteArray) {
        fileFor(key)?.let { f -> runCatching { dir.mkdirs(); f.writeBytes(bytes) } }
    }

    /** The raw bytes cached under [key] on disk, or null if not cached. */
    fun bytes(key: String): ByteArray? = runCatching { fileFor(key)?.takeIf { it.isFile }?.readBytes() }.getOrNull()

    /** The cache file for [key], or null if [key] does not name an entry directly inside the cache folder. */
    private fun fileFor(key: String): File? = runCatching {
        // Keys containing separators or ".." resolve elsewhere: "../x" has a parent other than
        // dir, so it yields null and nothing is read or written.
        File(dir, key).takeIf { it.canonicalFile.parentFile == dir.canonicalFile }
    }.getOrNull()

    /** Wipe every cached media file, returning how many bytes went. */
    fun clear(): Long { val n = cacheSize(); dir.listFiles()?.forEach { it.delete() }; return n }

    /** Bytes currently on disk in the media cache. */
    fun cacheSize(): Long = dir.listFiles()?.sumOf { it.length() } ?: 0L

    /** Decode (possibly animated) media into its frames + per-frame delay in ms. */
    fun decode(bytes: ByteArray): Anim? = runCatching {
        val codec = Codec.makeFromData(Data.makeFromBytes(bytes))
        // A still image can report zero frames; coercing to 1 still reads frame 0.
        val frames = (0 until codec.frameCount.coerceAtLeast(1)).map { i ->
            Bitmap().apply { allocPixels(codec.imageInfo); codec.readPixels(this, i); setImmutable() }.asComposeImageBitmap()
        }
        // Frame delays are floored at 20 ms, so a 0 ms frame plays at 20; a single frame gets one
        // 0 delay.
        val delays = if (frames.size > 1) codec.framesInfo.map { it.duration.coerceAtLeast(20) } else listOf(0)
        Anim(frames, delays)
    }.getOrNull()
}
