/*
 * Detaches the window-fitting listener from its window when the owning Compose effect is disposed.
 */
package com.fenterio.desktop

import androidx.compose.runtime.DisposableEffectResult
import java.awt.Window

internal class WindowListenerDisposable(
    private val window: Window,
    private val listener: FitNativeWindowListener,
) : DisposableEffectResult {
    override fun dispose() { window.removeComponentListener(listener) }
}
