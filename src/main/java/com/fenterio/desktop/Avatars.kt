package com.fenterio.desktop

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import java.io.File
import java.util.HexFormat
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data

// The stored byte stream is the ground truth: multi-frame images animate, single-frame ones are static.
// Avatars are keyed by lowercased nick and cached on disk under hex-encoded file names.
object Avatars {
    private val loaded = mutableStateMapOf<String, ImageBitmap>()
    private val anims = mutableStateMapOf<String, Anim>()
    private val asked = HashMap<String, Long>()
    private val dir = File(System.getProperty("user.home"), "${MeowConfig.DATA}/avatars")

    fun of(nick: String): ImageBitmap? = loaded[nick.lowercase()]

    fun anim(nick: String): Anim? = anims[nick.lowercase()]

    // Remember what we already have on disk, so startup paints before the network answers.
    fun warm() {
        dir.listFiles()?.forEach { f ->
            runCatching { String(HexFormat.of().parseHex(f.name)) }.getOrNull()
                ?.let { nick -> keep(nick, runCatching { f.readBytes() }.getOrNull()) }
        }
    }

    // Fetches the avatar, at most once every two minutes per nick.
    suspend fun ensure(nick: String) {
        val key = nick.lowercase()
        val now = System.currentTimeMillis()
        // Empty nicks are never fetched, and a nick requested within the last 120,000 ms (two
        // minutes) returns early.
        if (key.isEmpty() || now - (asked[key] ?: 0L) < 120_000) return
        // This is recorded before the network call, so a failed or empty fetch also waits out the
        // full window.
        asked[key] = now
        val bytes = Net.avatar(nick) ?: return      // fetch failure: keep whatever we had
        if (bytes.isEmpty()) {                      // no avatar anymore
            loaded.remove(key); anims.remove(key); file(key).delete()
        } else if (keep(key, bytes)) save(key, bytes)
    }

    // Update directly so the change is visible without waiting for a fetch.
    fun set(nick: String, bytes: ByteArray) {
        val key = nick.lowercase()
        asked[key] = System.currentTimeMillis()
        if (keep(key, bytes)) save(key, bytes)
    }

    // Decode only if the bytes are actually an image; a broken payload must never replace what we have.
    private fun keep(key: String, bytes: ByteArray?): Boolean {
        if (bytes == null) return false
        val codec = runCatching { Codec.makeFromData(Data.makeFromBytes(bytes)) }.getOrNull() ?: return false
        val frames = runCatching {
            (0 until codec.frameCount.coerceAtLeast(1)).map { i ->
                val bmp = Bitmap()
                bmp.allocPixels(codec.imageInfo)
                codec.readPixels(bmp, i)
                bmp.setImmutable()
                bmp.asComposeImageBitmap()
            }
        }.getOrNull() ?: return false
        loaded[key] = frames.first()
        if (frames.size > 1)
            // Frame durations below 20 ms become 20, so a 0 ms frame still shows for 20 ms.
            anims[key] = Anim(frames, codec.framesInfo.map { it.duration.coerceAtLeast(20) })
        else anims.remove(key)
        return true
    }

    private fun file(key: String) = File(dir, HexFormat.of().formatHex(key.toByteArray()))

    private fun save(key: String, bytes: ByteArray) {
        // A failed disk write is ignored, and the decoded copy in memory still stands.
        runCatching {
            dir.mkdirs()
            file(key).writeBytes(bytes)
        }
    }
}
