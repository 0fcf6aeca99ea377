package com.fenterio.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import dev.onvoid.webrtc.media.video.I420Buffer
import java.nio.ByteBuffer
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

/**
 * Per-plane I420 source for the call video. The same buffers are reused frame to frame when their
 * size is unchanged. Relies on the I420 layout: chroma planes are (w+1)/2 × (h+1)/2 with a
 * rowStride ≥ chroma width. If a frame breaks that, [picture] returns null rather than painting
 * garbage.
 */
class Planes {
    var w = 0; var h = 0; var sy = 0; var su = 0; var sv = 0
    var y = ByteArray(0); var u = ByteArray(0); var v = ByteArray(0)
    var out = ByteArray(0)                       // reused BGRA scratch (resized only on geometry change)

    fun read(b: I420Buffer) {
        w = b.width; h = b.height; sy = b.strideY; su = b.strideU; sv = b.strideV
        y = copy(b.dataY, y); u = copy(b.dataU, u); v = copy(b.dataV, v)
    }

    private fun copy(src: ByteBuffer, into: ByteArray): ByteArray {
        // Duplicate so the source buffer's position is left untouched.
        val d = src.duplicate(); d.rewind(); val sz = d.remaining()
        val dst = if (into.size == sz) into else ByteArray(sz)
        d.get(dst); return dst
    }

    /**
     * Convert the snapshot to an upright raster, rotating by [rotation] degrees.
     * Null unless the snapshot's planes cover the frame (see class doc).
     */
    fun picture(rotation: Int): ImageBitmap? {
        // The last row needs only w bytes, not a full stride: w=640, h=480, sy=672 needs
        // 672*479+640 bytes.
        if (w <= 0 || h <= 0 || sy < w || y.size < sy * (h - 1) + w) return null
        // Odd sizes round up: w=5 gives cw=3.
        val cw = (w + 1) / 2; val ch = (h + 1) / 2
        if (su < cw || sv < cw || u.size < su * (ch - 1) + cw || v.size < sv * (ch - 1) + cw) return null
        // Normalises negative angles (-90 becomes 270); angles that are not multiples of 90 fall
        // through to no rotation.
        val rot = (rotation % 360 + 360) % 360
        val ow = if (rot == 90 || rot == 270) h else w
        val oh = if (rot == 90 || rot == 270) w else h
        if (out.size != ow * oh * 4) out = ByteArray(ow * oh * 4)
        for (j in 0 until h) {
            val yb = j * sy; val ub = (j shr 1) * su; val vb = (j shr 1) * sv
            for (i in 0 until w) {
                val yy = (y[yb + i].toInt() and 0xff) - 16
                val uu = (u[ub + (i shr 1)].toInt() and 0xff) - 128
                val vv = (v[vb + (i shr 1)].toInt() and 0xff) - 128
                // BT.601 limited-range conversion with coefficients scaled by 256; the +128 rounds
                // before the shift by 8.
                val c = 298 * yy
                val r = clamp((c + 409 * vv + 128) shr 8)
                val g = clamp((c - 100 * uu - 208 * vv + 128) shr 8)
                val b = clamp((c + 516 * uu + 128) shr 8)
                // Write BGRA into the upright frame: rotate 90° CW, 180°, 90° CCW respectively.
                val di = when (rot) {
                    90 -> (i * ow + (h - 1 - j)) * 4
                    180 -> ((h - 1 - j) * ow + (w - 1 - i)) * 4
                    270 -> ((w - 1 - i) * ow + j) * 4
                    else -> (j * ow + i) * 4
                }
                // Alpha is always 255, matching the OPAQUE alpha type below.
                out[di] = b.toByte(); out[di + 1] = g.toByte(); out[di + 2] = r.toByte(); out[di + 3] = 255.toByte()
            }
        }
        return Image.makeRaster(ImageInfo(ow, oh, ColorType.BGRA_8888, ColorAlphaType.OPAQUE), out, ow * 4).toComposeImageBitmap()
    }

    private fun clamp(x: Int) = if (x < 0) 0 else if (x > 255) 255 else x
}
