/*
 * Draws count white dots over the box, placing each from bits of its index and a looping 0 to 1
 * clock, so flakes fall, sway and wrap.
 */
package com.fenterio.desktop

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import kotlin.math.sin

/** Ambient falling snow filling the modifier's bounds. Draws nothing while the festive mix
 *  is zero. Purely cosmetic. */
@Composable
fun Snowfall(count: Int = 70, modifier: Modifier = Modifier) {
    // At zero or below, nothing is composed, so no transition runs.
    if (MeowPalette.festiveMix <= 0f) return
    val clock = rememberInfiniteTransition(label = "snow")
    val t by clock.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(24000, easing = LinearEasing)), label = "t",
    )
    Box(modifier.fillMaxSize().drawBehind {
        val fade = MeowPalette.festiveMix   // flakes fade with the festive mix
        for (i in 0 until count) {
            // Deterministic per-flake seeds spread across x / phase / size.
            val r = (i * 2654435761u.toLong()).toInt()
            // Each seed is a 0 to 1 fraction taken from separate bits of r.
            val sx = ((r ushr 14) and 0x3FF) / 1023f
            val ph = ((r ushr 4) and 0x3FF) / 1023f
            val sz = ((r ushr 24) and 0xFF) / 255f
            // Ranges from 0.45 to about 1.1, and it scales sway, opacity and radius.
            val speed = 0.45f + 0.275f * (i % 3) + sz * 0.1f      // depth/parallax by layer and size
            // Layers fall 2, 3 or 4 times per cycle; the 20px margin lets flakes enter and leave
            // 10px offscreen, e.g. ph 0.5, t 0.25, layer 0 gives y = -10.
            val y = ((ph + t * (2 + (i % 3))) % 1f) * (size.height + 20f) - 10f
            val x = sx * size.width + sin(t * 6.2832f * (3 + i % 4) + i) * 14f * speed
            drawCircle(
                color = Color.White.copy(alpha = (0.25f + 0.55f * speed) * fade),
                radius = (1.2f + 2.6f * speed) * density,
                center = Offset(x, y),
            )
        }
    })
}
