package com.fenterio.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import dev.onvoid.webrtc.RTCPeerConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Звонки через WebRTC: сигналинг идёт через Net (долгий поллинг событий
 * и отправка сигналов), медиа — через RtcPeer.
 */
object Calls {
    /** Состояние текущего звонка; null — звонка нет. */
    var ui by mutableStateOf<CallUi?>(null)
        private set

    /** Счётчик кадров: читается из композиции, чтобы перерисовывать видео
     *  при каждом новом кадре пира. */
    var frames by mutableIntStateOf(0)
        private set

    /** Вызывается на каждый входящий звонок с заголовком и признаком видео. */
    var onRing: (String, Boolean) -> Unit = { _, _ -> }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var peer: RtcPeer? = null
    private var ice: List<RtcPeer.IceEntry> = emptyList()
    private var loop: Job? = null
    private var ring: Job? = null
    private var summary: Job? = null

    // ── сигналинг ───────────────────────────────────────────────────────────

    /** Долгий поллинг событий звонков; пока цикл жив, повторный вызов
     *  ничего не делает. */
    fun listen() {
        if (loop?.isActive == true) return
        loop = scope.launch {
            var since = -1L
            while (true) {
                val r = Net.callWait(since)
                // A null reply means no connection, so the loop waits 3 s instead of polling again
                // at once.
                if (r == null) { delay(3000); continue }   // сеть лежит — не долбим
                val events = r["events"] as? JsonArray ?: JsonArray(emptyList())
                // Each event is isolated, so one malformed event does not stop the rest of the
                // batch or the loop.
                for (e in events) runCatching { onEvent(e as JsonObject) }
                // The server's seq becomes the next cursor. If it is absent, the cursor keeps its
                // value but rises to at least 0, so the first poll from -1 with no seq continues
                // from 0.
                since = r["seq"]?.jsonPrimitive?.longOrNull ?: since.coerceAtLeast(0)
            }
        }
    }

    // ── исходящий ───────────────────────────────────────────────────────────

    fun start(nick: String, title: String, video: Boolean) {
        // Any non-null ui, including an Ended summary, blocks a new outgoing call.
        if (ui != null) return
        ui = CallUi(id = "", nick = nick, title = title, video = video, incoming = false,
                    phase = CallUi.Phase.Ringing, cam = video)
        scope.launch {
            val r = Net.callStart(nick, video)
            if (r == null) { end(tr("Нет связи с сервером")); return@launch }
            if (r["busy"]?.jsonPrimitive?.booleanOrNull == true) {
                end(tr("Абонент занят")); return@launch
            }
            // The ICE servers must be stored before newPeer() reads them.
            ice = iceOf(r)                       // от сервера, а не вшито
            ui = ui?.copy(id = str(r, "call"),
                          title = str(r, "title").ifEmpty { title })
            ringback()
            // Дальше решает событие: accept со стороны → переговоры.
        }
    }

    // ── входящий ────────────────────────────────────────────────────────────

    fun accept() {
        val c = ui ?: return
        if (!c.incoming || c.phase != CallUi.Phase.Ringing) return
        stopRing()
        ui = c.copy(phase = CallUi.Phase.Connecting, cam = c.video)
        scope.launch {
            val r = Net.callSignal(c.id, "accept")
            if (r == null) { end(tr("Не удалось ответить")); return@launch }
            ice = iceOf(r)
            // Переговоры продолжит событие "sdp" с offer.
            peer = newPeer(c.id)
        }
    }

    fun decline() {
        val c = ui ?: return
        stopRing()
        // id is empty while callStart has not answered yet, and then there is nothing to send to
        // the server.
        scope.launch { if (c.id.isNotEmpty()) Net.callSignal(c.id, "decline") }
        // finish() schedules a delayed summary, but clear() drops ui right away, so a local
        // decline or hangup shows no summary.
        finish(tr("Звонок отклонён"))
        clear()
    }

    fun hangup() {
        val c = ui ?: return
        stopRing()
        scope.launch { if (c.id.isNotEmpty()) Net.callSignal(c.id, "hangup") }
        finish(tr("Звонок завершён"))
        clear()
    }

    // ── управление во время разговора ────────────────────────────────────────

    fun toggleMic() {
        val c = ui ?: return
        val on = !c.mic
        peer?.mute(!on)
        ui = c.copy(mic = on)
        sendState()
    }

    /** Камера замещает демонстрацию: включение одного выключает другое. */
    fun toggleCam() {
        val c = ui ?: return
        scope.launch {
            val on = !c.cam
            // Without a peer the toggle always fails and the feature stays off.
            val ok = peer?.camera(on) ?: false
            // Camera and screen share are exclusive. A failed attempt to turn one on leaves both
            // off, with a note.
            ui = ui?.copy(cam = on && ok, screen = false,
                          note = if (on && !ok) tr("Камера не найдена") else "")
            sendState()
        }
    }

    fun toggleScreen() {
        val c = ui ?: return
        scope.launch {
            val on = !c.screen
            val ok = peer?.screen(on) ?: false
            ui = ui?.copy(screen = on && ok, cam = false,
                          note = if (on && !ok) tr("Не удалось показать экран") else "")
            sendState()
        }
    }

    fun dismiss() { if (ui?.phase == CallUi.Phase.Ended) ui = null }

    private fun clear() { ui = null }

    // ── кадры тем, кто смотрит ──────────────────────────────────────────────

    val remote: ImageBitmap? get() = peer?.remoteFrame
    val local: ImageBitmap? get() = peer?.localFrame

    // ── события ─────────────────────────────────────────────────────────────

    private fun onEvent(o: JsonObject) {
        val type = str(o, "type")
        val id = str(o, "call")
        val c = ui

        if (type == "ring") {
            // A new ring is ignored during a live call. An Ended summary is replaced by it.
            if (c != null && c.phase != CallUi.Phase.Ended) return
            val title = str(o, "title").ifEmpty { str(o, "from") }
            ui = CallUi(id = id, nick = str(o, "from"), title = title,
                        video = bool(o, "video"), incoming = true,
                        phase = CallUi.Phase.Ringing)
            ringtone()
            onRing(title, bool(o, "video"))
            return
        }

        // Only "ring" is handled without a current call. Every other event must carry the current
        // call's id.
        if (c == null || c.id != id) return   // события чужих звонков пропускаем

        when (type) {
            "accept" -> {
                // Звонили мы, и на том конце взяли. Дальше — переговоры.
                stopRing()
                ui = c.copy(phase = CallUi.Phase.Connecting)
                scope.launch {
                    val p = newPeer(id)
                    p.openLines()
                    // cam reflects whether the camera really started, not just the request.
                    if (c.video) ui = ui?.copy(cam = p.camera(true))
                    val offer = p.offer()
                    Net.callSignal(id, "sdp", offer)
                    sendState()
                }
            }
            "sdp" -> scope.launch {
                val p = peerFor(id) ?: return@launch
                val body = str(o, "data")
                // A body containing "offer" means we accepted and must answer. Any other body is
                // taken as the answer to our own offer.
                if (body.contains("\"offer\"")) {          // accept принимал я
                    val ans = p.answer(body)
                    // The callee re-enables the camera only if accept() set cam from the call's
                    // video flag.
                    if (ui?.cam == true) ui = ui?.copy(cam = p.camera(true))
                    Net.callSignal(id, "sdp", ans)
                    sendState()
                } else p.setRemote(body)                   // это answer на мой звонок
            }
            "ice" -> scope.launch { peerFor(id)?.addCandidate(str(o, "data")) }
            "state" -> runCatching {
                val s = Json.parseToJsonElement(str(o, "data")) as JsonObject
                ui = ui?.copy(theirCam = bool(s, "cam"), theirScreen = bool(s, "screen"),
                              theirMic = s["mic"]?.jsonPrimitive?.booleanOrNull ?: true)
            }
            "hangup" -> { stopRing(); finish(tr("Звонок завершён")) }
            "decline" -> { stopRing(); finish(tr("Абонент отклонил звонок")) }
            "missed" -> { stopRing(); finish(if (c.incoming) tr("Пропущенный звонок")
                                             else tr("Абонент не ответил")) }
        }
    }

    /** The caller's offer and candidates can come before accept() has built our connection (the
     *  first one after the start builds the factory too), so they wait for it while the call lasts. */
    private suspend fun peerFor(id: String): RtcPeer? {
        while (peer == null && ui?.id == id && ui?.phase != CallUi.Phase.Ended) delay(50)
        return peer
    }

    private fun newPeer(id: String): RtcPeer {
        // Only one peer exists at a time. The old one is closed before it is replaced.
        peer?.close()
        val p = RtcPeer(
            ice,
            onCandidate = { c -> scope.launch { Net.callSignal(id, "ice", c) } },
            onState = { s ->
                when (s) {
                    RTCPeerConnectionState.CONNECTED ->
                        ui = ui?.let {
                            // CONNECTED can arrive more than once, so since keeps the time of
                            // the first one.
                            if (it.phase == CallUi.Phase.Active) it
                            else it.copy(phase = CallUi.Phase.Active,
                                         since = System.currentTimeMillis())
                        }
                    RTCPeerConnectionState.FAILED -> {
                        scope.launch { Net.callSignal(id, "hangup") }
                        finish(tr("Соединение потеряно"))
                    }
                    else -> {}
                }
            },
        )
        p.onFrame = { frames++ }
        peer = p
        // Если за 30 с соединение так и не установилось — сбрасываем звонок.
        scope.launch {
            delay(30_000)
            // This fires only if the same call is still Connecting after 30 s. A call that became
            // Active, ended, or was replaced is left alone.
            if (ui?.id == id && ui?.phase == CallUi.Phase.Connecting) {
                Net.callSignal(id, "hangup")
                finish(tr("Не удалось соединиться"))
            }
        }
        return p
    }

    private fun sendState() {
        val c = ui ?: return
        // State cannot be sent before the server has assigned a call id.
        if (c.id.isEmpty()) return
        scope.launch {
            Net.callSignal(c.id, "state",
                """{"cam":${c.cam},"screen":${c.screen},"mic":${c.mic}}""")
        }
    }

    private fun end(note: String) = finish(note)

    private fun finish(note: String) {
        peer?.close()
        peer = null
        stopRing()
        // На итоге остаёмся ненадолго, потом плашка сходит сама.
        val c = ui ?: return
        ui = c.copy(phase = CallUi.Phase.Ended, cam = false, screen = false, note = note)
        // Only the latest summary's timer runs, so an earlier call's timer can't cut it short; the
        // swap is locked because an event and a button can end a call on two threads at once.
        synchronized(this) {
            summary?.cancel()
            summary = scope.launch {
                delay(1800)
                // This clears only if the summary is still showing. A new ring during the 1.8 s
                // changes the phase and survives.
                if (ui?.phase == CallUi.Phase.Ended) ui = null
            }
        }
    }

    // ── звуки ───────────────────────────────────────────────────────────────

    private fun ringtone() {
        stopRing()
        ring = scope.launch {
            while (true) { Tone.play(440.0, 480.0, 1000); delay(2000) }
        }
    }

    private fun ringback() {
        stopRing()
        ring = scope.launch {
            while (true) { Tone.play(425.0, 425.0, 1000); delay(3000) }
        }
    }

    private fun stopRing() { ring?.cancel(); ring = null }

    // ── разбор ──────────────────────────────────────────────────────────────

    private fun iceOf(o: JsonObject): List<RtcPeer.IceEntry> {
        val arr = o["ice"] as? JsonArray ?: return emptyList()
        return arr.mapNotNull { e ->
            val x = e as? JsonObject ?: return@mapNotNull null
            val urls = (x["urls"] as? JsonArray)?.mapNotNull {
                (it as? JsonPrimitive)?.contentOrNull
            } ?: return@mapNotNull null
            // Entries without a urls array are dropped. A missing username or credential becomes
            // "".
            RtcPeer.IceEntry(urls, str(x, "username"), str(x, "credential"))
        }
    }

    /**
     * A missing or non-primitive value gives "".
     */
    private fun str(o: JsonObject, k: String) = (o[k] as? JsonPrimitive)?.contentOrNull.orEmpty()
    /**
     * A missing or non-boolean value gives false.
     */
    private fun bool(o: JsonObject, k: String) = (o[k] as? JsonPrimitive)?.booleanOrNull ?: false
}
