package com.fenterio.desktop

import javafx.embed.swing.JFXPanel
import javafx.scene.media.MediaPlayer

/** Освобождает [MediaPlayer] из хранителя и отвязывает сцену от панели. */
private class DisposePlayerTask(
    private val holder: Array<MediaPlayer?>,
    private val panel: JFXPanel
) : Runnable {
    override fun run() {
        // Nulling the slot makes a repeated run skip the already disposed player.
        holder[0]?.dispose()
        holder[0] = null
        panel.scene = null
    }
}
