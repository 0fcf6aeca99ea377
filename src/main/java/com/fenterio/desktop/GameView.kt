package com.fenterio.desktop

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Parses a rank's hex color (with or without a leading '#'); falls back to white.
fun rankColor(hex: String): Color =
    runCatching { Color(0xFF000000 or hex.removePrefix("#").toLong(16)) }.getOrDefault(Color.White)

/**
 * The rank title, drawn with a flowing multi-stop gradient. A multi-color rank
 * (2+ `rankColors`) cycles through its own colors in order; a single-color
 * rank animates a 3-stop monochrome luster. A
 * near-black rank instead carries a red shimmer with a red glow.
 */
@Composable
fun RankBadge(g: GameCard, modifier: Modifier = Modifier) {
    // Falls back to the single rankColor when rankColors is empty, so base always has at least one
    // entry and base[0] is safe below.
    val base = g.rankColors.ifEmpty { listOf(g.rankColor) }.map { rankColor(it) }
    val multi = base.size > 1
    // Rec. 601 luma weights on channels in 0..1, so each value is in 0..1. Pure black gives 0 and
    // white gives 1.
    val lum = base.map { 0.299f * it.red + 0.587f * it.green + 0.114f * it.blue }
    val black = lum.average() < 0.30 // near-black base color

    // The near-black check wins over multi, so a dark multi-color rank still gets the red shimmer.
    val stops = when {
        black -> listOf(
            Color(0xFFFF4D4D), Color(0xFFFFE3E3), Color(0xFFB80F0F), Color(0xFFFF4D4D)
        )
        // Repeating the first color at the end makes the strip start and end on the same color, so
        // mirrored tiles meet without a hard edge.
        multi -> base + base[0]
        else -> listOf(base[0], lighten(base[0]), base[0]) // base → lighter → base
    }
    val glowColor = if (black) Color(0xFFFF3B3B) else base[0]

    val t = rememberInfiniteTransition(label = "rank")
    // Continuous pan across the gradient. A multi-color rank cycles faster.
    val shift by t.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(if (multi) 2600 else 3600, easing = LinearEasing)),
        label = "shift"
    )
    // The glow alpha breathes back and forth; the text itself never dims.
    val glow by t.animateFloat(
        0.45f, 0.85f,
        infiniteRepeatable(tween(2200, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "breathe"
    )

    // The start moves from 0 to 640 px, exactly one Mirror period (2 × span). So when shift wraps
    // from 1 back to 0, the pattern looks the same.
    val span = 320f
    // Moving start/end pans the multi-stop gradient horizontally.
    // A Mirror-tiled brush keeps the pan seamless as the offset loops.
    val brush = Brush.linearGradient(
        colors = stops,
        start = Offset(shift * span * 2, 0f),
        end = Offset(shift * span * 2 + span, 0f),
        tileMode = TileMode.Mirror
    )

    Text(
        g.rankTitle.uppercase(), modifier,
        softWrap = false,
        maxLines = 1,
        style = TextStyle(
            brush = brush,
            fontSize = 15.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 2.sp,
            shadow = Shadow(glowColor.copy(alpha = glow), Offset.Zero, blurRadius = 26f)
        )
    )
}

/**
 * Moves each channel 60% of the way toward 1. For example, 0.5 becomes 0.8. Alpha stays at its
 * default of 1.
 */
private fun lighten(c: Color) = Color(
    c.red + (1 - c.red) * 0.6f,
    c.green + (1 - c.green) * 0.6f,
    c.blue + (1 - c.blue) * 0.6f
)
