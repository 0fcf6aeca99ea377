/*
 * Draws a full-screen call panel whenever Calls.ui holds a CallUi, and picks one of three layouts
 * from its phase: ringing, connecting or active, and ended. Every button sends its action back
 * through Calls (accept, decline, hangup, the mic, camera and screen toggles, dismiss). The
 * overlay keeps no call state of its own apart from a one-second clock for the elapsed-time label.
 * Video bitmaps are read from Calls.remote and Calls.local. Three small private composables draw
 * the title, the round action buttons and the peer's status marks.
 */
package com.fenterio.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.automirrored.filled.ScreenShare
import androidx.compose.material.icons.automirrored.filled.StopScreenShare
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** Плашка звонка поверх домашнего экрана, пока Calls.ui не null. */
@Composable
fun CallOverlay() {
    // A null ui removes the whole overlay, so the home screen underneath gets clicks again.
    val c = Calls.ui ?: return
    // Закрывает собой домашний экран: клики под плашку не проходят.
    Box(
        Modifier.fillMaxSize().background(MeowBlack)
            .clickable(remember { MutableInteractionSource() }, indication = null) {},
    ) {
        when (c.phase) {
            // In the ringing phase an outgoing call shows only a hang-up button; an incoming one
            // shows accept and decline.
            CallUi.Phase.Ringing -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                CallTitle(c)
                Text(
                    when {
                        // The outgoing case is tested first, so an outgoing video call still gets
                        // the plain calling label; the video flag only chooses between the two
                        // incoming labels.
                        !c.incoming -> tr("Звонок…")
                        c.video -> tr("Входящий видеозвонок")
                        else -> tr("Входящий звонок")
                    },
                    color = MeowTextDim, fontSize = 15.sp,
                )
                Row(Modifier.padding(top = 32.dp), horizontalArrangement = Arrangement.spacedBy(32.dp)) {
                    if (c.incoming) {
                        CallButton(Icons.Filled.Call, tr("Принять"), MeowOnline) { Calls.accept() }
                        CallButton(Icons.Filled.CallEnd, tr("Отклонить"), MeowDanger) { Calls.decline() }
                    } else CallButton(Icons.Filled.CallEnd, tr("Завершить"), MeowDanger) { Calls.hangup() }
                }
            }
            // Connecting and Active share one layout; only the line under the title changes.
            CallUi.Phase.Connecting, CallUi.Phase.Active -> {
                // Чтение счётчика кадров подписывает композицию на каждый новый кадр.
                Calls.frames
                // Both bitmaps are copied into locals, so the null check and the Image call use
                // the same value.
                val remote = Calls.remote
                val local = Calls.local
                // The remote picture is drawn only while the peer has a camera or screen share on.
                // A leftover bitmap is hidden once both are off.
                if (remote != null && (c.theirCam || c.theirScreen)) {
                    Image(remote, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                }
                // This ticking clock drives the timer text. The LaunchedEffect loop runs only
                // while this branch is composed and is cancelled when the phase leaves Connecting
                // or Active.
                var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
                LaunchedEffect(Unit) { while (true) { now = System.currentTimeMillis(); delay(1000) } }
                Column(Modifier.align(Alignment.TopCenter).padding(top = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    CallTitle(c)
                    // The timer counts whole seconds since c.since. For example, since = 10_000
                    // and now = 75_500 give 65. coerceAtLeast(0) keeps the value from going
                    // negative if since is ahead of the local clock. A since of 0 keeps the
                    // connecting label.
                    Text(
                        if (c.phase == CallUi.Phase.Active && c.since > 0) countdown(((now - c.since) / 1000).toInt().coerceAtLeast(0))
                        else tr("Соединение…"),
                        color = MeowTextDim, fontSize = 15.sp,
                    )
                    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Only the microphone mark changes its label with state; the camera mark
                        // always reads the same.
                        Mark(if (c.theirMic) Icons.Filled.Mic else Icons.Filled.MicOff,
                             if (c.theirMic) tr("Микрофон") else tr("Микрофон собеседника выключен"))
                        Mark(if (c.theirCam) Icons.Filled.Videocam else Icons.Filled.VideocamOff, tr("Видео"))
                        if (c.theirScreen) Mark(Icons.AutoMirrored.Filled.ScreenShare, c.title + tr(", показывает экран"))
                    }
                    if (c.screen) Text(tr("Вы показываете экран"), color = MeowTextDim, fontSize = 13.sp)
                    // A non-empty note shows in the danger colour under the status marks.
                    if (c.note.isNotEmpty()) Text(c.note, color = MeowDanger, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                }
                // The local preview sits at the bottom end, 220dp wide. It shows while our camera
                // or screen share is on.
                if (local != null && (c.cam || c.screen)) {
                    Image(
                        local, null,
                        Modifier.align(Alignment.BottomEnd).padding(16.dp).width(220.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
                Row(Modifier.align(Alignment.BottomCenter).padding(bottom = 32.dp), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                    CallButton(if (c.mic) Icons.Filled.Mic else Icons.Filled.MicOff, tr("Микрофон"), MeowSurfaceHi) { Calls.toggleMic() }
                    CallButton(if (c.cam) Icons.Filled.Videocam else Icons.Filled.VideocamOff, tr("Видео"), MeowSurfaceHi) { Calls.toggleCam() }
                    CallButton(if (c.screen) Icons.AutoMirrored.Filled.StopScreenShare else Icons.AutoMirrored.Filled.ScreenShare, tr("Экран"), MeowSurfaceHi) { Calls.toggleScreen() }
                    CallButton(Icons.Filled.CallEnd, tr("Завершить"), MeowDanger) { Calls.hangup() }
                }
            }
            // The ended phase shows the note and a close button. The close button calls
            // Calls.dismiss, and that call is the only way this overlay leaves the ended phase.
            CallUi.Phase.Ended -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                CallTitle(c)
                Text(c.note, color = MeowTextDim, fontSize = 15.sp)
                TextButton(onClick = { Calls.dismiss() }, Modifier.padding(top = 16.dp)) { Text(tr("Закрыть"), color = MeowGold) }
            }
        }
    }
}

@Composable
private fun CallTitle(c: CallUi) {
    // An empty title falls back to the nick.
    Text(c.title.ifEmpty { c.nick }, color = MeowText, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
}

/** Круглая кнопка звонка. */
@Composable
private fun CallButton(icon: ImageVector, label: String, bg: Color, onClick: () -> Unit) {
    // Buttons on the neutral MeowSurfaceHi background get a MeowText tint; buttons on any other
    // colour get white. Clip comes before background and clickable, so both the fill and the hit
    // area are the circle: 14dp padding around a 28dp icon gives 56dp.
    Icon(
        icon, label, tint = if (bg == MeowSurfaceHi) MeowText else Color.White,
        modifier = Modifier.clip(CircleShape).background(bg).clickable(onClick = onClick).padding(14.dp).size(28.dp),
    )
}

/** Значок состояния собеседника. */
@Composable
private fun Mark(icon: ImageVector, label: String) {
    Icon(icon, label, tint = MeowTextDim, modifier = Modifier.size(20.dp))
}
