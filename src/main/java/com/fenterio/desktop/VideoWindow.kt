package com.fenterio.desktop

import java.awt.EventQueue
import java.io.File
import javafx.application.Platform
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.Slider
import javafx.scene.input.KeyCode
import javafx.scene.input.MouseButton
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.media.Media
import javafx.scene.media.MediaPlayer
import javafx.scene.media.MediaView
import javafx.scene.paint.Color
import javafx.stage.Stage
import javafx.util.Duration

/** Opens [file] in its own separate window, playing with the native JavaFX player. */
fun openVideoWindow(file: File, title: String) {
    videoToolkit()
    Platform.runLater {
        // If the media cannot be loaded or played, the window is never built and the file opens in
        // the system player.
        val player = try {
            MediaPlayer(Media(mediaUri(file)))
        } catch (e: Throwable) {
            // openFile runs on the AWT event thread, not the JavaFX thread.
            EventQueue.invokeLater { openFile(file) } // fall back to the system player
            return@runLater
        }
        val view = MediaView(player).apply {
            isPreserveRatio = true
            isSmooth = true
        }
        val center = StackPane(view).apply { style = "-fx-background-color: black;" }
        // The fit size follows the pane, so the video scales with the window and is letterboxed on
        // black.
        view.fitWidthProperty().bind(center.widthProperty())
        view.fitHeightProperty().bind(center.heightProperty())

        // Controls: play, time, timeline, total, speed, mute, fullscreen.
        val play = styledButton("❚❚")
        val sound = styledButton("🔊")
        val full = styledButton("⛶")
        // += keeps the base button style and overrides the font.
        val rate = styledButton("1x").apply { style += "-fx-font-size: 14px; -fx-font-weight: bold;" }
        val now = Label("0:00").apply { style = "-fx-text-fill: white; -fx-font-size: 13px;" }
        val length = Label("0:00").apply { style = "-fx-text-fill: #bbbbbb; -fx-font-size: 13px;" }
        // The value is a fraction of the total duration from 0 to 1, not a time.
        val seek = Slider(0.0, 1.0, 0.0).apply {
            isFocusTraversable = false
            style = "-fx-control-inner-background: #3a3a3a;"
        }
        HBox.setHgrow(seek, Priority.ALWAYS)
        val bar = HBox(6.0, play, now, seek, length, rate, sound, full).apply {
            alignment = Pos.CENTER
            padding = Insets(8.0, 12.0, 10.0, 12.0)
            style = "-fx-background-color: #141414; -fx-accent: #e8b923; " +
                "-fx-focus-color: transparent; -fx-faint-focus-color: transparent;" // no stray focus box on the sliders
        }

        val root = BorderPane(center).apply {
            bottom = bar
            style = "-fx-background-color: black;"
        }
        val stage = Stage().apply {
            this.title = "FenteRio, $title"
            scene = Scene(root, 1000.0, 640.0, Color.BLACK)
        }

        fun clock(d: Duration): String {
            // This truncates to whole seconds, and minutes never roll into hours: 125400 ms shows
            // as "2:05".
            val s = d.toMillis().toLong() / 1000
            return "%d:%02d".format(s / 60, s % 60)
        }

        fun toggle() {
            if (player.status == MediaPlayer.Status.PLAYING) player.pause() else {
                // Within 200 ms of the end counts as finished, so play restarts from the
                // beginning.
                if (player.currentTime >= player.totalDuration.subtract(Duration.millis(200.0))) player.seek(Duration.ZERO)
                player.play()
            }
        }
        fun step(ms: Double) {
            // The seek is clamped to [0, total], so LEFT at 3 s goes to 0.
            player.seek(Duration.millis((player.currentTime.toMillis() + ms).coerceIn(0.0, player.totalDuration.toMillis())))
        }

        play.setOnAction { toggle() }
        sound.setOnAction { player.isMute = !player.isMute; sound.text = if (player.isMute) "🔇" else "🔊" }
        full.setOnAction { stage.isFullScreen = !stage.isFullScreen }

        // Playback speed cycles 1x → 1.5x → 2x → 0.5x → 1x.
        val speeds = listOf(1.0, 1.5, 2.0, 0.5)
        rate.setOnAction {
            // An unlisted rate gives -1, which is raised to 0 so the next press picks 1.5x.
            val i = speeds.indexOf(player.rate).coerceAtLeast(0)
            player.rate = speeds[(i + 1) % speeds.size]
            // Whole rates drop the decimal, so 2.0 shows "2x" and 1.5 shows "1.5x".
            rate.text = (if (player.rate % 1.0 == 0.0) player.rate.toInt().toString() else player.rate.toString()) + "x"
        }

        // Click the video: one click plays/pauses, a double-click toggles fullscreen.
        center.setOnMouseClicked { e ->
            if (e.button != MouseButton.PRIMARY) return@setOnMouseClicked
            if (e.clickCount == 2) stage.isFullScreen = !stage.isFullScreen else toggle()
        }

        player.statusProperty().addListener { _, _, s ->
            play.text = if (s == MediaPlayer.Status.PLAYING) "❚❚" else "▶"
        }
        player.setOnReady { length.text = clock(player.totalDuration) }
        player.currentTimeProperty().addListener { _, _, t ->
            now.text = clock(t)
            val total = player.totalDuration.toMillis()
            // The thumb is left alone while dragging, and total > 0 keeps the value from becoming
            // NaN or infinite.
            if (!seek.isValueChanging && total > 0) seek.value = t.toMillis() / total
        }
        // Seek when a drag ends.
        seek.valueChangingProperty().addListener { _, _, changing -> if (!changing) player.seek(player.totalDuration.multiply(seek.value)) }
        // This also fires after a drag, so the drag-end listener and this both seek to the same
        // spot.
        seek.setOnMouseReleased { player.seek(player.totalDuration.multiply(seek.value)) } // click to jump

        // At the end, pause and rewind to the start.
        player.setOnEndOfMedia { player.pause(); player.seek(Duration.ZERO) }
        // On a playback error, close the window and fall back to the system player.
        player.setOnError {
            stage.close()
            EventQueue.invokeLater { openFile(file) }
        }

        stage.scene.setOnKeyPressed { e ->
            when (e.code) {
                KeyCode.SPACE -> toggle()
                KeyCode.LEFT -> step(-5000.0)
                KeyCode.RIGHT -> step(5000.0)
                KeyCode.F -> stage.isFullScreen = !stage.isFullScreen
                // In fullscreen, Escape only leaves fullscreen and does not close the window.
                KeyCode.ESCAPE -> if (!stage.isFullScreen) stage.close()
                else -> {}
            }
        }
        // Release the player when the window closes, and resume inline videos.
        stage.setOnHidden { player.dispose(); InlineVideos.paused(false) }
        // Playback is resumed by the setOnHidden handler above.
        InlineVideos.paused(true) // a viewer is open, stop the background players
        stage.show(); stage.toFront()
        player.play()
    }
}

private fun styledButton(text: String) = Button(text).apply {
    style = "-fx-background-color: transparent; -fx-text-fill: white; -fx-font-size: 17px; " +
        "-fx-cursor: hand; -fx-padding: 4 12 4 12;"
    // Keep focus on the window for the space/arrow keys; clicking a button must not steal it.
    isFocusTraversable = false
}
