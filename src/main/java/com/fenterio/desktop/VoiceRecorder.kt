package com.fenterio.desktop

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.TargetDataLine

import kotlin.math.abs

import kotlinx.coroutines.flow.MutableStateFlow

/** Records a voice note from the default microphone into ADPCM. */
class VoiceRecorder {
    private var line: TargetDataLine? = null
    private var thread: Thread? = null
    @Volatile private var running = false

    /**
     * Starts at 10 s and doubles as needed: 10, 20, 40, 80, 160, then 320 s. Filling 320 s ends
     * the take.
     */
    private var buf = ShortArray(VoiceCodec.RATE * 10)
    @Volatile private var count = 0

    /** Peak level of the most recent buffer, 0..1, for the recording UI. */
    val level = MutableStateFlow(0f)

    val millis: Long get() = count * 1000L / VoiceCodec.RATE

    fun start(): Boolean {
        val l = runCatching { AudioSystem.getTargetDataLine(FORMAT).apply { open(FORMAT, 8192) } }.getOrNull()
            ?: return false
        line = l
        count = 0
        running = true
        l.start()
        thread = Thread {
            val bytes = ByteArray(2048)
            while (running) {
                // read() returns bytes, and two bytes make one sample.
                val n = l.read(bytes, 0, bytes.size) / 2
                if (n <= 0) continue
                if (count + n > buf.size) {
                    // The chunk that would overflow is dropped.
                    if (buf.size >= VoiceCodec.RATE * 300) { running = false; break }
                    buf = buf.copyOf(buf.size * 2)
                }
                var peak = 0
                for (i in 0 until n) {
                    // Samples are assembled little-endian, low byte first.
                    val v = ((bytes[2 * i + 1].toInt() shl 8) or (bytes[2 * i].toInt() and 0xFF)).toShort()
                    buf[count + i] = v
                    peak = maxOf(peak, abs(v.toInt()))
                }
                count += n
                // Peak is scaled against 12,000, so a peak of 6,000 shows as 0.5 and louder peaks
                // clamp at 1.
                level.value = (peak / 12_000f).coerceIn(0f, 1f)
            }
        }.apply { isDaemon = true }.also { it.start() }
        return true
    }

    /** Ends the take and returns ADPCM bytes, or null for takes too short to send. */
    fun stop(): ByteArray? {
        halt()
        // Under half a second (12,000 samples) counts as too short.
        if (count < VoiceCodec.RATE / 2) return null
        return VoiceCodec.encode(buf, count)
    }

    fun cancel() = halt()

    companion object {
        /** What the loop reads: VoiceCodec.RATE, 16-bit, mono, signed, little-endian. */
        val FORMAT = AudioFormat(VoiceCodec.RATE.toFloat(), 16, 1, true, false)
    }

    private fun halt() {
        // Closing the line releases a blocked read() so the join can finish.
        running = false
        runCatching { line?.let { it.stop(); it.close() } }
        thread?.join(500)
        line = null
        level.value = 0f
    }
}
