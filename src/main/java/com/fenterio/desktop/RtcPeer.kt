package com.fenterio.desktop

import androidx.compose.ui.graphics.ImageBitmap
import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceServer
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.RTCRtpSender
import dev.onvoid.webrtc.RTCRtpTransceiver
import dev.onvoid.webrtc.RTCRtpTransceiverDirection
import dev.onvoid.webrtc.RTCRtpTransceiverInit
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.MediaDevices
import dev.onvoid.webrtc.media.audio.AudioOptions
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.video.CustomVideoSource
import dev.onvoid.webrtc.media.video.VideoCaptureCapability
import dev.onvoid.webrtc.media.video.VideoDesktopSource
import dev.onvoid.webrtc.media.video.VideoDeviceSource
import dev.onvoid.webrtc.media.video.VideoTrack
import dev.onvoid.webrtc.media.video.VideoTrackSink
import dev.onvoid.webrtc.media.video.desktop.ScreenCapturer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

// One call's WebRTC connection: microphone audio, an optional camera or screen track, and
// the frames of both directions handed to the UI as [remoteFrame] and [localFrame].
class RtcPeer(
    ice: List<IceEntry>,
    private val onCandidate: (candidateJson: String) -> Unit,
    private val onState: (RTCPeerConnectionState) -> Unit,
) {
    class IceEntry(val urls: List<String>, val username: String = "", val credential: String = "")

    private val pc: RTCPeerConnection
    private val audio: AudioTrack
    private var videoSender: RTCRtpSender? = null
    // Our own outgoing video track and the sink that mirrors it into [localFrame].
    private var localTrack: VideoTrack? = null
    private var localSink: VideoTrackSink? = null
    // The capturer behind [localTrack].
    private var localSource: Any? = null
    /**
     * Candidates that arrive before the remote description is set are held here, since the
     * connection cannot apply them until then. setRemote flushes them.
     */
    private val pending = mutableListOf<RTCIceCandidate>()
    private var remoteSet = false

    /**
     * Frames are written on WebRTC threads and read by the UI.
     */
    @Volatile
    var remoteFrame: ImageBitmap? = null
        private set

    @Volatile
    var localFrame: ImageBitmap? = null
        private set

    // Called after each new local or remote frame.
    var onFrame: () -> Unit = {}

    init {
        val options = AudioOptions().apply {
            echoCancellation = true
            autoGainControl = true
            noiseSuppression = true
            highpassFilter = true
        }
        val audioSource = factory.createAudioSource(options)
        audio = factory.createAudioTrack("mic", audioSource)

        val config = RTCConfiguration().apply {
            iceServers = ice.map { entry ->
                RTCIceServer().apply {
                    urls = entry.urls
                    username = entry.username
                    password = entry.credential
                }
            }
        }
        pc = factory.createPeerConnection(config, object : PeerConnectionObserver {
            override fun onIceCandidate(candidate: RTCIceCandidate) {
                onCandidate(buildJsonObject {
                    put("candidate", JsonPrimitive(candidate.sdp))
                    put("sdpMid", JsonPrimitive(candidate.sdpMid))
                    put("sdpMLineIndex", JsonPrimitive(candidate.sdpMLineIndex))
                }.toString())
            }

            override fun onConnectionChange(state: RTCPeerConnectionState) = onState(state)

            override fun onTrack(transceiver: RTCRtpTransceiver) {
                // Only video tracks get a sink.
                val track = transceiver.receiver.track as? VideoTrack ?: return
                track.addSink(sink { remoteFrame = it; onFrame() })
            }
        })
    }

    // Adds a send-receive audio line with the microphone and a send-receive video line
    // whose sender later carries the camera or screen track.
    fun openLines() {
        pc.addTransceiver(audio, RTCRtpTransceiverInit().apply {
            direction = RTCRtpTransceiverDirection.SEND_RECV
            streamIds = listOf("meow")
        })
        // The video line needs a track to open; a blank one stands there until replaceTrack puts
        // the camera or screen on it.
        videoSender = pc.addTransceiver(factory.createVideoTrack("blank", CustomVideoSource()), RTCRtpTransceiverInit().apply {
            direction = RTCRtpTransceiverDirection.SEND_RECV
            streamIds = listOf("meow")
        }).sender
    }

    // On the answering side: turns the lines taken from the remote offer to send-receive,
    // puts the microphone on the audio line and keeps the first other sender for video.
    private fun takeLines() {
        for (t in pc.transceivers) {
            t.direction = RTCRtpTransceiverDirection.SEND_RECV
            // Only the first non-audio transceiver becomes the video sender. Later ones keep their
            // senders but carry nothing from us.
            if (t.receiver.track?.kind == "audio") t.sender.replaceTrack(audio) else if (videoSender == null) videoSender = t.sender
        }
    }

    suspend fun offer(): String {
        val d = CompletableDeferred<RTCSessionDescription>()
        pc.createOffer(RTCOfferOptions(), describe(d))
        val desc = d.await()
        setLocal(desc)
        return sdpJson(desc)
    }

    suspend fun answer(offerJson: String): String {
        setRemote(offerJson)
        // This runs after the remote offer has created the transceivers and before createAnswer,
        // so the answer advertises send-receive on every line.
        takeLines()
        val d = CompletableDeferred<RTCSessionDescription>()
        pc.createAnswer(RTCAnswerOptions(), describe(d))
        val desc = d.await()
        setLocal(desc)
        return sdpJson(desc)
    }

    suspend fun setRemote(json: String) {
        val o = Json.parseToJsonElement(json) as JsonObject
        // The element's string form keeps its JSON quotes, so they are trimmed before comparing.
        // Any type other than "offer" is treated as an answer.
        val type = if (o["type"]?.toString()?.trim('"') == "offer") RTCSdpType.OFFER else RTCSdpType.ANSWER
        val sdp = (o["sdp"] as JsonPrimitive).content
        val p = CompletableDeferred<Unit>()
        pc.setRemoteDescription(RTCSessionDescription(type, sdp), settled(p))
        p.await()
        // The flag is set and the queue is drained under the same lock as addCandidate, so a
        // candidate cannot be queued after the flush and then be lost.
        synchronized(pending) {
            remoteSet = true
            pending.forEach { pc.addIceCandidate(it) }
            pending.clear()
        }
    }

    fun addCandidate(json: String) {
        val o = Json.parseToJsonElement(json) as JsonObject
        val c = RTCIceCandidate(
            ((o["sdpMid"] as? JsonPrimitive)?.content) ?: "",
            ((o["sdpMLineIndex"] as? JsonPrimitive)?.content)?.toIntOrNull() ?: 0,
            (o["candidate"] as JsonPrimitive).content,
        )
        synchronized(pending) {
            if (remoteSet) pc.addIceCandidate(c) else pending.add(c)
        }
    }

    fun mute(on: Boolean) { audio.isEnabled = !on }

    // Start or stop the camera. Returns whether it could actually start: stop always works.
    fun camera(on: Boolean): Boolean {
        if (!on) { swap(null, null, false); return true }
        val device = MediaDevices.getVideoCaptureDevices().firstOrNull() ?: return false
        var source: VideoDeviceSource? = null
        return runCatching {
            // Largest capability at most 720 pixels tall.
            val cap = MediaDevices.getVideoCaptureCapabilities(device)
            // The score is mostly pixel count, so frame rate only breaks ties. For example,
            // 1280x720 at 30 scores 921630 and beats 1280x720 at 15, which scores 921615. If no
            // mode is 720 tall or less, the first one is used. If the device lists no modes,
            // 1280x720 at 30 is used.
            val mode = cap.filter { it.height <= 720 }
                .maxByOrNull { it.width * it.height + it.frameRate }
                ?: cap.firstOrNull() ?: VideoCaptureCapability(1280, 720, 30)
            source = VideoDeviceSource()
            source.setVideoCaptureDevice(device)
            source.setVideoCaptureCapability(mode)
            source.start()
            swap(factory.createVideoTrack("camera", source), source, false)
            true
        }.getOrElse {
            // A capturer that could not start or get its track is released here, as swap would.
            source?.let { s -> runCatching { s.stop(); s.dispose() } }
            false
        }
    }

    // Start or stop sharing the first listed screen. Returns whether it could actually start.
    fun screen(on: Boolean): Boolean {
        if (!on) { swap(null, null, false); return true }
        // webrtc-java 0.14.0's desktop capture ends the whole JVM on Linux (its native capture
        // options do not match the library's), so there is no screen to share there.
        if (System.getProperty("os.name").startsWith("Linux")) return false
        return runCatching {
            val capturer = ScreenCapturer()
            val src = capturer.desktopSources.firstOrNull()
            // The capturer is only used to list the screens, so it is disposed before capture
            // starts.
            capturer.dispose()
            // This returns from screen itself, because runCatching is inline.
            if (src == null) return false
            val source = VideoDesktopSource()
            source.setSourceId(src.id, false)
            source.setFrameRate(30)
            source.setMaxFrameSize(1920, 1080)
            source.start()
            swap(factory.createVideoTrack("screen", source), source, true)
            true
        }.getOrDefault(false)
    }

    // Puts [track] on the video sender (null clears it) and releases the previous track
    // and its capturer.
    @Synchronized
    private fun swap(track: VideoTrack?, source: Any?, screencast: Boolean) {
        val oldTrack = localTrack
        val oldSink = localSink
        val oldSource = localSource

        // The new sink is attached before the sender switches over, so the preview shows frames
        // from the start.
        val newSink = track?.let { t -> sink { localFrame = it; onFrame() }.also(t::addSink) }
        runCatching { videoSender?.replaceTrack(track) }
        if (track != null) tune(screencast)
        localTrack = track
        localSink = newSink
        localSource = source
        if (track == null) localFrame = null

        // The old track and capturer are released only after the sender has moved off them.
        if (oldTrack != null) {
            oldSink?.let { runCatching { oldTrack.removeSink(it) } }
            runCatching { oldTrack.dispose() }
        }
        when (oldSource) {
            is VideoDeviceSource -> runCatching { oldSource.stop(); oldSource.dispose() }
            is VideoDesktopSource -> runCatching { oldSource.stop(); oldSource.dispose() }
            else -> {}
        }
    }

    private fun tune(screencast: Boolean) {
        runCatching {
            val sender = videoSender ?: return
            val p = sender.parameters
            // Screen sharing gets up to 6 Mbps, the camera up to 2.5 Mbps. Both are capped at 30 fps.
            p.encodings?.forEach { e ->
                e.maxBitrate = if (screencast) 6_000_000 else 2_500_000
                e.maxFramerate = 30.0
            }
            // The parameters are read, changed and written back as a whole. Changing them without
            // this write has no effect.
            sender.parameters = p
        }
    }

    fun close() {
        // Capture stops first, then the connection closes, and the microphone track goes last.
        // Each step is guarded so that a failure does not skip the ones after it.
        runCatching { swap(null, null, false) }
        runCatching { pc.close() }
        runCatching { audio.dispose() }
    }

    private suspend fun setLocal(desc: RTCSessionDescription) {
        val p = CompletableDeferred<Unit>()
        pc.setLocalDescription(desc, settled(p))
        p.await()
    }

    companion object {
        /**
         * One factory is shared by every peer and created on first use.
         */
        val factory: PeerConnectionFactory by lazy { PeerConnectionFactory() }

        private fun sdpJson(d: RTCSessionDescription) = buildJsonObject {
            put("type", JsonPrimitive(if (d.sdpType == RTCSdpType.OFFER) "offer" else "answer"))
            put("sdp", JsonPrimitive(d.sdp))
        }.toString()

        private fun describe(d: CompletableDeferred<RTCSessionDescription>) =
            object : CreateSessionDescriptionObserver {
                override fun onSuccess(description: RTCSessionDescription) { d.complete(description) }
                // The error text is thrown as IllegalStateException from the awaiting call.
                override fun onFailure(error: String) { d.completeExceptionally(IllegalStateException(error)) }
            }

        private fun settled(d: CompletableDeferred<Unit>) = object : SetSessionDescriptionObserver {
            override fun onSuccess() { d.complete(Unit) }
            override fun onFailure(error: String) { d.completeExceptionally(IllegalStateException(error)) }
        }

        // Converts frames to images, dropping any that arrive within 30 ms of the last one.
        private fun sink(put: (ImageBitmap) -> Unit): VideoTrackSink {
            var last = 0L
            val planes = Planes()
            return VideoTrackSink { frame ->
                val now = System.nanoTime()
                // A gap under 30 ms drops the frame, so at most about 33 frames per second reach
                // the UI. Each sink has its own timer and buffers.
                if (now - last < 30_000_000L) return@VideoTrackSink
                last = now
                // A frame that fails to convert is dropped silently.
                runCatching {
                    val source = frame.buffer
                    val i420 = source.toI420()
                    try {
                        planes.read(i420)
                    } finally {
                        // toI420 may return the same buffer. Only a converted copy is released
                        // here.
                        if (i420 != source) i420.release()
                    }
                    planes.picture(frame.rotation)?.let(put)
                }
            }
        }
    }
}
