package com.fenterio.desktop

import androidx.compose.runtime.DisposableEffectResult
import javafx.application.Platform
import javafx.embed.swing.JFXPanel
import javafx.scene.media.MediaPlayer

/** При сбросе эффекта на FX-потоке освобождает [MediaPlayer] из хранителя и отвязывает
 *  JFXPanel от сцены. */
class VideoPlayerDisposable(private val holder: Array<MediaPlayer?>, private val panel: JFXPanel) : DisposableEffectResult {
    override fun dispose() {
        // JavaFX objects belong to the FX application thread, so cleanup is queued there, and
        // dispose returns before it runs.
        Platform.runLater { holder[0]?.dispose(); holder[0] = null; panel.scene = null }
    }
}
