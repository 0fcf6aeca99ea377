package com.fenterio.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

/** Restarts the heart animation at 0 and runs it linearly to 1 over 720 ms. */
internal class HeartPulse(private val heart: Animatable<Float, AnimationVector1D>) {
    suspend fun pulse() {
        // Snapping first also cancels any running pulse, so a repeat call replays from 0 instead
        // of resuming midway.
        heart.snapTo(0f)
        heart.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 720, easing = LinearEasing),
        )
    }
}
