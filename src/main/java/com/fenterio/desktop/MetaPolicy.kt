/*
 * Lays out exactly two children, a text at index 0 and a meta label at index 1. The text is
 * measured against the incoming constraints and the meta at its natural size. Line positions from
 * holder[0] then decide whether the meta sits beside the last line or below the block. holder is
 * read during measure, so it needs the text's current layout result first; when it is null, the
 * text placeable's width and height are used for the line metrics.
 */
package com.fenterio.desktop

import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.ceil

/**
 * Messenger-style meta placement. The timestamp is placed right-aligned on the
 * last line when it fits next to that line's text, using the hoisted
 * TextLayoutResult to measure the lines. When the timestamp can't fit on the
 * last line it wraps below and is right-aligned under the block.
 */
internal class MetaPolicy(
    private val holder: Array<TextLayoutResult?>
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // Dropping minWidth lets the text report its own width, so the box can follow the text
        // until coerceAtLeast widens it to the minimum.
        val textP = measurables[0].measure(constraints.copy(minWidth = 0))
        val metaP = measurables[1].measure(Constraints())
        val tl = holder[0]
        val gap = 8.dp.roundToPx()

        val lastLine = (tl?.lineCount ?: 1) - 1
        val lastRight = if (tl != null) ceil(tl.getLineRight(lastLine)).toInt() else textP.width
        val lastBase = if (tl != null) tl.getLineBaseline(lastLine).toInt() else textP.height
        // Without a first baseline, the meta's bottom edge is treated as its baseline.
        val metaBase = metaP[FirstBaseline].let { if (it != AlignmentLine.Unspecified) it else metaP.height }
        // widest line, capped at the measured text width, so narrow text still sizes correctly
        val textWidth = if (tl != null)
            (0 until tl.lineCount).maxOf { ceil(tl.getLineRight(it)).toInt() }.coerceAtMost(textP.width)
        else textP.width

        // For example, maxWidth 300, lastRight 200, gap 8 and meta width 60 give 268, which fits,
        // so the meta goes inline.
        val inline = lastRight + gap + metaP.width <= constraints.maxWidth
        val width = (if (inline) maxOf(textWidth, lastRight + gap + metaP.width)
                    else maxOf(textWidth, metaP.width)).coerceAtLeast(constraints.minWidth)
        // Inline, the meta's baseline lines up with the last line's baseline and then moves 3dp
        // lower; otherwise its top starts 1dp above the text's bottom.
        val metaY = if (inline) lastBase - metaBase + 3.dp.roundToPx()
                    else textP.height - 1.dp.roundToPx()
        val height = maxOf(textP.height, metaY + metaP.height)
        return layout(width, height) {
            textP.place(0, 0)
            metaP.place(width - metaP.width, metaY)
        }
    }
    /**
     * Puts both children on one row with the 8dp gap, while the height intrinsics below add both
     * heights as if the meta wraps.
     */
    override fun IntrinsicMeasureScope.maxIntrinsicWidth(measurables: List<IntrinsicMeasurable>, height: Int): Int =
        measurables[0].maxIntrinsicWidth(height) + 8.dp.roundToPx() + measurables[1].maxIntrinsicWidth(height)
    override fun IntrinsicMeasureScope.minIntrinsicWidth(measurables: List<IntrinsicMeasurable>, height: Int): Int =
        maxOf(measurables[0].minIntrinsicWidth(height), measurables[1].minIntrinsicWidth(height))
    override fun IntrinsicMeasureScope.maxIntrinsicHeight(measurables: List<IntrinsicMeasurable>, width: Int): Int =
        measurables[0].maxIntrinsicHeight(width) + measurables[1].maxIntrinsicHeight(width)
    override fun IntrinsicMeasureScope.minIntrinsicHeight(measurables: List<IntrinsicMeasurable>, width: Int): Int =
        measurables[0].minIntrinsicHeight(width) + measurables[1].minIntrinsicHeight(width)
}
