package com.fenterio.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.File
import java.util.Collections
import java.util.HashSet
import javafx.animation.KeyFrame
import javafx.animation.Timeline
import javafx.application.Platform
import javafx.scene.Group
import javafx.scene.Scene
import javafx.scene.SnapshotParameters
import javafx.scene.image.PixelFormat
import javafx.scene.image.WritableImage
import javafx.scene.media.Media
import javafx.scene.media.MediaPlayer
import javafx.scene.media.MediaView
import javafx.stage.Stage
import javafx.stage.StageStyle
import javafx.util.Duration
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

/**
 * Plays muted, looping inline videos. Each [MediaPlayer] renders into a [MediaView] on a tiny,
 * fully transparent, off-screen JavaFX stage, and a ~15 fps [Timeline] snapshots the view into a
 * pixel buffer that is handed to the caller as a Compose [ImageBitmap].
 */
object InlineVideos {

    // Most videos that may run at once.
    private const val MAX = 2

    /** The one tiny JavaFX stage that hosts every [MediaView]. Created on first use. */
    private var stage: Stage? = null
    private val root = Group()
    /**
     * Counts reserved slots, not confirmed players. It goes up before the player is built and down
     * when the stop function runs.
     */
    @Volatile private var running = 0

    // Every live player and capture timeline, so they can all be paused at once.
    private val players = Collections.synchronizedSet(HashSet<MediaPlayer>())

    /** Pauses or resumes every live inline player and its capture loop. */
    fun paused(on: Boolean) {
        // Player and timeline calls are made on the JavaFX thread.
        Platform.runLater {
            // Iterating a synchronizedSet needs its own lock held.
            synchronized(players) { for (player in players) if (on) player.pause() else player.play() }
            synchronized(ticks) { for (t in ticks) if (on) t.pause() else t.play() }
        }
    }
    private val ticks = Collections.synchronizedSet(HashSet<Timeline>())

    /**
     * Starts a muted, looping inline video of [file], passing each captured frame to [onFrame] on the
     * JavaFX thread. Returns a stop function, or null when [MAX] videos are already running.
     */
    fun start(file: File, onFrame: (ImageBitmap) -> Unit): (() -> Unit)? {
        // The check and the increment happen under one lock, so two callers can't both take the
        // last slot.
        synchronized(this) { if (running >= MAX) return null; running++ }
        videoToolkit()
        // Filled later on the FX thread. Platform.runLater runs tasks in order, so the stop task
        // always sees the values set here.
        val handle = arrayOfNulls<Any>(3) // [0]=MediaPlayer, [1]=MediaView, [2]=Timeline
        Platform.runLater {
            runCatching {
                // The stage is created once and reused by every later video.
                val st = stage ?: run {
                    Stage(StageStyle.UTILITY).apply {
                        scene = Scene(root, 1.0, 1.0)
                        x = -20000.0; y = -20000.0 // off screen
                        opacity = 0.0              // fully transparent as well
                        show(); stage = this
                    }
                }
                val mp = MediaPlayer(Media(mediaUri(file))).apply {
                    isMute = true; cycleCount = MediaPlayer.INDEFINITE // muted + looping
                }
                // fitWidth caps snapshot width at 320 px, and the height follows the aspect ratio.
                val mv = MediaView(mp).apply { fitWidth = 320.0; isPreserveRatio = true; isSmooth = false }
                root.children += mv
                val params = SnapshotParameters()
                var buf: WritableImage? = null
                var bytes = ByteArray(0)
                val bgra = PixelFormat.getByteBgraPreInstance()
                // Capture about 15 frames per second.
                val timeline = Timeline(KeyFrame(Duration.millis(66.0), {
                    // Paused or stalled players skip capture, so paused(true) also stops snapshot
                    // work.
                    if (mp.status != MediaPlayer.Status.PLAYING) return@KeyFrame
                    buf = mv.snapshot(params, buf)
                    val w = buf!!.width.toInt(); val h = buf!!.height.toInt()
                    if (w < 2 || h < 2) return@KeyFrame // frame not decoded yet
                    // For example, 320×180 needs 230,400 bytes. The buffer is reallocated only
                    // when the size changes.
                    val need = w * h * 4
                    if (bytes.size != need) bytes = ByteArray(need)
                    // Premultiplied BGRA bytes, matching the BGRA_8888/PREMUL ImageInfo below.
                    buf!!.pixelReader.getPixels(0, 0, w, h, bgra, bytes, 0, w * 4)
                    onFrame(Image.makeRaster(ImageInfo(w, h, ColorType.BGRA_8888, ColorAlphaType.PREMUL), bytes, w * 4).toComposeImageBitmap())
                })).apply { cycleCount = Timeline.INDEFINITE }
                // A player error stops frame capture.
                mp.onError = Runnable { timeline.stop() }
                synchronized(players) { players.add(mp) }
                synchronized(ticks) { ticks.add(timeline) }
                mp.play(); timeline.play()
                handle[0] = mp; handle[1] = mv; handle[2] = timeline
                st.toBack()
            }
        }
        // The slot is released right away. Teardown happens later on the FX thread.
        return {
            synchronized(this) { running-- }
            Platform.runLater {
                (handle[2] as? Timeline)?.let { it.stop(); synchronized(ticks) { ticks.remove(it) } }
                (handle[0] as? MediaPlayer)?.let { synchronized(players) { players.remove(it) }; it.dispose() }
                (handle[1] as? MediaView)?.let { root.children.remove(it) }
            }
        }
    }
}
