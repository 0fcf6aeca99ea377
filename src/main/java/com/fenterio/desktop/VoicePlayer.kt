/*
 * Plays decoded voice notes through a Java Sound line on one daemon worker thread and publishes
 * progress through `state`. `toggle` either flips pause on the current key or calls `stop` and
 * starts a new `play`. The `stopped` and `paused` flags are volatile because the worker reads them
 * while the caller writes them. When playback ends naturally, the worker clears `line` and
 * `state`, but only if no later `play` has replaced its line.
 */
package com.fenterio.desktop

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Plays one note at a time on a single line; toggling the playing note pauses or resumes it. */
object VoicePlayer {
    private val _state = MutableStateFlow<Playing?>(null)
    val state: StateFlow<Playing?> = _state

    private var line: SourceDataLine? = null
    private var thread: Thread? = null
    @Volatile private var paused = false
    @Volatile private var stopped = false

    fun toggle(key: String, voice: VoiceCodec.Decoded) {
        val cur = _state.value
        if (cur != null && cur.key == key) {
            // Pausing only stops feeding new bytes, and the line is not stopped, so audio already
            // buffered still plays out.
            paused = !paused
            _state.value = cur.copy(paused = paused)
            return
        }
        stop()
        play(key, voice)
    }

    fun stop() {
        stopped = true
        // Waits at most 300 ms for the worker before closing the line. `state` is nulled even if
        // the join times out.
        thread?.join(300)
        runCatching { line?.let { it.stop(); it.close() } }
        line = null
        _state.value = null
    }

    private fun play(key: String, voice: VoiceCodec.Decoded) {
        val format = AudioFormat(voice.rate.toFloat(), 16, 1, true, false)
        // If no line can be opened, this returns silently with `state` still null from the
        // preceding `stop`.
        val l = runCatching { AudioSystem.getSourceDataLine(format).apply { open(format, 8192) } }.getOrNull()
            ?: return
        line = l
        stopped = false
        paused = false
        _state.value = Playing(key, 0f, false)
        l.start()
        thread = Thread {
            val total = voice.pcm.size
            val bytes = ByteArray(2048)
            var at = 0
            while (!stopped && at < total) {
                if (paused) { Thread.sleep(30); continue }
                // Writes up to 1024 samples per pass as little-endian 16-bit bytes, matching the
                // signed little-endian format. `write` blocks until the line has room, which paces
                // the loop.
                val n = minOf(bytes.size / 2, total - at)
                for (i in 0 until n) {
                    val v = voice.pcm[at + i].toInt()
                    bytes[2 * i] = v.toByte()
                    bytes[2 * i + 1] = (v shr 8).toByte()
                }
                l.write(bytes, 0, n * 2)
                at += n
                // Progress comes from frames the device has played, divided by the sample count,
                // not from the samples written.
                _state.value = Playing(key, l.framePosition.toFloat() / total, paused)
            }
            if (!stopped) {
                // drain() returns once the device has actually played the buffered tail.
                l.drain()
                runCatching { l.stop(); l.close() }
                // Clears the field and the state only if no newer play() has replaced this line.
                if (line === l) { line = null; _state.value = null }
            }
        }.apply { isDaemon = true }.also { it.start() }
    }
}
