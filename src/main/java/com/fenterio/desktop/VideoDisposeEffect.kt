/*
 * Runs the given stop callback when this composable leaves composition.
 */
package com.fenterio.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

@Composable
internal fun DisposeEffect(stop: (() -> Unit)?) = DisposableEffect(stop) { onDispose { stop?.invoke() } }
