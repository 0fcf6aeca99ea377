package com.fenterio.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.TrayState
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.isTraySupported
import androidx.compose.ui.window.rememberWindowState
import java.awt.Rectangle
import java.net.InetAddress
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

private val tray = TrayState()

/** A tray notice, only while the window is not focused and notices are on. */
private fun notice(title: String, text: String, tone: Boolean) {
    if (!Session.notify || ThemeReveal.window?.isFocused == true) return
    tray.sendNotification(Notification(title, text))
    if (tone) background.launch(Dispatchers.IO) { Tone.play(880.0, 1320.0, 160) }
}

/** (title, text) of a notice for each unmuted chat whose unread count grew since [before]; none
 *  while [before] is still unknown. The text is the message only while Session.preview is on. */
internal fun grown(before: Map<String, Int>?, list: List<ChatView>): List<Pair<String, String>> =
    if (before == null) emptyList()
    else list.filter { !it.muted && it.unread > (before[it.nick] ?: 0) }.map {
        it.title.ifEmpty { it.nick } to if (Session.preview) preview(it.last, it.lastKind) else tr("Новое сообщение")
    }

/** A notice for each chat whose unread count grew; the server's first list after sign-in, also an
 *  empty one, only seeds. */
internal suspend fun notices(store: Store, notice: (String, String, Boolean) -> Unit) {
    var seen: Map<String, Int>? = null
    store.known.collect { list ->
        if (list == null) return@collect
        grown(seen, list).forEachIndexed { i, (title, text) -> notice(title, text, i == 0) }
        seen = list.associate { it.nick to it.unread }
    }
}

fun main(args: Array<String>) {
    // AWT's file dialogs and JavaFX's video share one GTK: JavaFX loads only GTK 3, so AWT must too.
    System.setProperty("jdk.gtk.version", "3")
    // A second copy hands its link to the first one and ends here.
    if (!Links.claim(args.firstOrNull())) return
    Links.register()
    val restored = Session.load()
    Avatars.warm()
    background.launch(block = textLane())
    background.launch(block = mediaLane())
    Calls.onRing = { title, video -> notice(if (video) tr("Входящий видеозвонок") else tr("Входящий звонок"), title, false) }

    application {
        // The signed-in nick; null shows the sign-in screen.
        var nick by remember { mutableStateOf(restored) }
        val store = remember(nick) { Store() }
        val known by store.known.collectAsState()
        val expired by Net.expiredSession.collectAsState()
        val unread = known.orEmpty().sumOf { it.unread }

        LaunchedEffect(nick) {
            if (nick == null) return@LaunchedEffect
            Calls.listen()
            launch { Friends.poll() }
            Net.presence(true)
        }
        LaunchedEffect(expired) {
            val gone = expired ?: return@LaunchedEffect
            Net.expiredSession.value = null
            if (nick != null && gone == Net.token) { Session.clear(); store.clear(); nick = null }
        }
        LaunchedEffect(store) { notices(store, ::notice) }

        if (isTraySupported) Tray(
            rememberVectorPainter(Icons.AutoMirrored.Filled.Chat), tray, "FenteRio",
            onAction = { ThemeReveal.window?.toFront() },
        )
        Window(
            onCloseRequest = {
                runBlocking { withTimeoutOrNull(2000) { Net.presence(false) } }
                exitApplication()
            },
            state = rememberWindowState(width = 1100.dp, height = 720.dp),
            title = if (unread > 0) trf("FenteRio — непрочитанных: %s", unread) else "FenteRio",
        ) {
            DisposableEffect(window) {
                ThemeReveal.window = window
                val listener = FitNativeWindowListener(window, Ref.ObjectRef<Rectangle?>())
                window.addComponentListener(listener)
                WindowListenerDisposable(window, listener)
            }
            MeowTheme {
                Box(Modifier.fillMaxSize().background(MeowBlack)) {
                    val n = nick
                    if (n == null) LoginScreen { signed ->
                        Session.save(signed)
                        background.launch(Dispatchers.IO) {
                            val host = runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
                                ?: System.getProperty("os.name")
                            Net.setDevice(host, "FenteRio " + MeowConfig.VERSION,
                                System.getProperty("os.name") + " " + System.getProperty("os.version"))
                        }
                        nick = signed
                    } else {
                        Home(store, n, onLogout = {
                            val token = Net.token
                            background.launch { Net.logout(token) }
                            Session.clear(); store.clear(); nick = null
                        })
                        CallOverlay()
                        MediaViewer()
                    }
                }
            }
        }
    }
}
