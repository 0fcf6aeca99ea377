package com.fenterio.desktop

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.sin

/** Synthesize a short two-tone ping (sine pair + fade envelope) and play it once.
 *
 *  @param f1,f2 the two tone frequencies in Hz, added together.
 *  @param ms total duration in milliseconds. SourceDataLine.drain() blocks, so this function
 *     blocks for the full duration. Any failure is returned in the Result. */
object Tone {
    fun play(f1: Double, f2: Double, ms: Int): Result<Unit> = runCatching {
        val rate = 22_050f
        // At 22050 Hz, 200 ms gives 4410 samples and 8820 bytes.
        val n = (rate * ms / 1000).toInt()
        val pcm = ByteArray(n * 2)
        for (i in 0 until n) {
            val t = i / rate
            // Ramps span 600 samples (about 27 ms); under 1200 samples the envelope never reaches
            // full level.
            val env = minOf(1.0, minOf(i / 600.0, (n - i) / 600.0)) // 600-sample attack/release
            // Two unit sines times 0.12 peak at 0.24 of full scale, so the 16-bit cast never
            // overflows.
            val v = (sin(2 * PI * f1 * t) + sin(2 * PI * f2 * t)) * 0.12 * env
            val s = (v * 32767).toInt().toShort()
            // Low byte first, matching the little-endian format below.
            pcm[i * 2] = (s.toInt() and 0xff).toByte()
            pcm[i * 2 + 1] = (s.toInt() shr 8).toByte()
        }
        val format = AudioFormat(rate, 16, 1, true, false)
        val line = AudioSystem.getSourceDataLine(format)
        line.open(format); line.start(); line.write(pcm, 0, pcm.size); line.drain(); line.close()
    }
}
