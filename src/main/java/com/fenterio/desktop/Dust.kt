package com.fenterio.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Dissolve a thumbnail into pieces: the image is cut into cells, and each cell
 * is drawn from its own spot in the image, drifting up and sideways while it
 * shrinks and fades. p runs 0 (whole) to 1 (gone).
 */
fun DrawScope.crumble(img: ImageBitmap, p: Float) {
    // Aims for about 1600 cells, but no cell is smaller than 5 dp. A 400×400 image gives 10 px
    // cells, 40 by 40.
    val cell = max(5.dp.toPx(), sqrt(img.width * img.height / 1600f))
    val cols = ceil(img.width / cell).toInt()
    val rows = ceil(img.height / cell).toInt()
    val lift = 70.dp.toPx()
    val spread = 34.dp.toPx()
    for (cx in 0 until cols) {
        // The right side lets go first: columns further left start later.
        val lag = 0.45f * (1f - cx.toFloat() / cols.coerceAtLeast(1))
        for (cy in 0 until rows) {
            // A hash of the cell position, so each piece keeps the same jitter on every frame.
            val seed = cx * 73856093 xor cy * 19349663
            val r1 = ((seed ushr 3) and 0x3FF) / 1023f
            val r2 = ((seed ushr 13) and 0x3FF) / 1023f
            // Each cell starts at p = lag × (0.7..1.0) and finishes 0.55 later. The leftmost
            // column, with lag 0.45, is gone by p = 1.
            val t = ((p - lag * (0.7f + 0.3f * r1)) / 0.55f).coerceIn(0f, 1f)
            if (t >= 1f) continue
            val sx = (cx * cell).toInt()
            val sy = (cy * cell).toInt()
            // One extra pixel overlaps the neighbours to hide seams from truncation, clipped at
            // the image edge.
            val sw = min(cell.toInt() + 1, img.width - sx)
            val sh = min(cell.toInt() + 1, img.height - sy)
            if (sw <= 0 || sh <= 0) continue
            val ease = t * t
            val k = 1f - 0.6f * t
            // Each piece drifts mostly rightward (−0.35..0.65 of spread), rises 0.5 to 1.5 × lift,
            // and shrinks to 40%.
            drawImage(
                img,
                srcOffset = IntOffset(sx, sy),
                srcSize = IntSize(sw, sh),
                dstOffset = IntOffset(
                    (sx + (r2 - 0.35f) * spread * ease).roundToInt(),
                    (sy - lift * ease * (0.5f + r1)).roundToInt(),
                ),
                dstSize = IntSize(
                    (sw * k).roundToInt().coerceAtLeast(1),
                    (sh * k).roundToInt().coerceAtLeast(1),
                ),
                alpha = 1f - t,
            )
        }
    }
}
