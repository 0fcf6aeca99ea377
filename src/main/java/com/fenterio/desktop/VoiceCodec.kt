/*
 * Packs 16-bit mono PCM into a compact voice-note byte array and unpacks it again. `encode` writes
 * a fixed header, then `waveform` bars, then one 4-bit code per sample, packed two to a byte.
 * `decode` validates the header and length, then reruns the same predictor and step-index update
 * to rebuild the samples. `encode` and `decode` must keep identical `STEPS`/`INDEX` arithmetic,
 * because each side tracks the other's prediction. `bars` reads only the header, for previews.
 */
package com.fenterio.desktop

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Voice-note wire format: [magic][rate∶i32][count∶i32][waveform bars: BARS bytes],
 * followed by ADPCM pairs — one byte per two 16-bit samples (first = low nibble,
 * second = high). ~4 bits/sample.
 */
object VoiceCodec {
    const val RATE = 24_000
    const val BARS = 64
    /** Magic, rate, count and the waveform bars. */
    private const val HEADER = 6 + 4 + 4 + BARS
    private val MAGIC = "MEOWV1".toByteArray()

    class Decoded(val rate: Int, val pcm: ShortArray, val bars: ByteArray) {
        // Integer duration, for example 48 000 samples at 24 000 Hz gives 2000 ms.
        val millis: Long get() = pcm.size * 1000L / rate
    }

    fun encode(pcm: ShortArray, count: Int, rate: Int = RATE): ByteArray {
        // Two codes share each byte, so an odd count leaves the last high nibble zero: 5 samples
        // take 3 bytes after the 78-byte header.
        val out = ByteArray(HEADER + (count + 1) / 2)
        MAGIC.copyInto(out, 0)
        putInt(out, 6, rate)
        putInt(out, 10, count)
        waveform(pcm, count).copyInto(out, 14)
        // Starts from prediction 0 and step index 0, as `decode` does; both sides must begin from
        // the same state.
        var predicted = 0
        var index = 0
        for (i in 0 until count) {
            val diff = pcm[i].toInt() - predicted
            val step = STEPS[index]
            var code = 0
            var d = abs(diff)
            // The reconstructed `delta` is built exactly as `decode` will build it, so `predicted`
            // follows the decoder's output rather than the input. Example at step 7, prediction 0,
            // sample 20: code becomes 7, `delta` becomes 0+7+3+1=11, `predicted` becomes 11, and
            // the index rises by 8.
            var delta = step shr 3
            if (diff < 0) code = code or 8
            if (d >= step) { code = code or 4; d -= step; delta += step }
            if (d >= step shr 1) { code = code or 2; d -= step shr 1; delta += step shr 1 }
            if (d >= step shr 2) { code = code or 1; delta += step shr 2 }
            predicted = (if (code and 8 != 0) predicted - delta else predicted + delta).coerceIn(-32768, 32767)
            // Clamped to 0..88 so the index always stays inside `STEPS`.
            index = (index + INDEX[code]).coerceIn(0, 88)
            val at = HEADER + i / 2
            // Even samples overwrite the still-zero byte with the low nibble, and odd samples OR
            // their code into the high nibble.
            out[at] = if (i % 2 == 0) code.toByte() else (out[at].toInt() or (code shl 4)).toByte()
        }
        return out
    }

    /** Null if this isn't a valid voice note or it's truncated. */
    fun decode(data: ByteArray): Decoded? {
        if (data.size < HEADER || !data.copyOf(6).contentEquals(MAGIC)) return null
        val rate = getInt(data, 6)
        val count = getInt(data, 10)
        if (rate !in 8_000..48_000 || count <= 0) return null
        // The length must match exactly, so both truncated data and trailing bytes are rejected.
        if (data.size - HEADER != (count + 1) / 2) return null
        val pcm = ShortArray(count)
        var predicted = 0
        var index = 0
        for (i in 0 until count) {
            val b = data[HEADER + i / 2].toInt()
            // The high-nibble path masks after the signed shift, which removes the sign extension
            // from the byte.
            val code = if (i % 2 == 0) b and 0xF else (b shr 4) and 0xF
            val step = STEPS[index]
            var delta = step shr 3
            if (code and 4 != 0) delta += step
            if (code and 2 != 0) delta += step shr 1
            if (code and 1 != 0) delta += step shr 2
            predicted = (if (code and 8 != 0) predicted - delta else predicted + delta).coerceIn(-32768, 32767)
            index = (index + INDEX[code]).coerceIn(0, 88)
            pcm[i] = predicted.toShort()
        }
        return Decoded(rate, pcm, data.copyOfRange(14, HEADER))
    }

    /** Bars only, without decoding the audio. */
    fun bars(data: ByteArray): ByteArray? {
        if (data.size < HEADER || !data.copyOf(6).contentEquals(MAGIC)) return null
        return data.copyOfRange(14, HEADER)
    }

    fun waveform(pcm: ShortArray, count: Int): ByteArray {
        val levels = DoubleArray(BARS)
        if (count == 0) return ByteArray(BARS)
        for (b in 0 until BARS) {
            // Splits the samples into `BARS` slices and takes each slice's RMS. `to` is at least
            // `from + 1`, so for fewer than 64 samples (count 100: bar 0 covers 0..1, bar 1 covers
            // 1..3) no slice is empty and no division by zero occurs.
            val from = (b.toLong() * count / BARS).toInt()
            val to = maxOf(from + 1, ((b + 1).toLong() * count / BARS).toInt()).coerceAtMost(count)
            var sum = 0.0
            for (i in from until to) sum += pcm[i].toDouble() * pcm[i]
            levels[b] = sqrt(sum / (to - from))
        }
        // Bars are scaled to the loudest slice, but with a floor of 400, so quiet takes stay
        // small. A peak of 200 maps to 127, not 255.
        val top = levels.max().coerceAtLeast(400.0)
        return ByteArray(BARS) { (levels[it] / top * 255).toInt().coerceIn(0, 255).toByte() }
    }

    /**
     * Little-endian, matching `getInt`.
     */
    private fun putInt(b: ByteArray, at: Int, v: Int) {
        b[at] = v.toByte(); b[at + 1] = (v shr 8).toByte()
        b[at + 2] = (v shr 16).toByte(); b[at + 3] = (v shr 24).toByte()
    }

    private fun getInt(b: ByteArray, at: Int): Int =
        (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8) or
            ((b[at + 2].toInt() and 0xFF) shl 16) or ((b[at + 3].toInt() and 0xFF) shl 24)

    private val STEPS = intArrayOf(
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37,
        41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209,
        230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963,
        1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660,
        4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
        15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767,
    )
    private val INDEX = intArrayOf(-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8)
}
