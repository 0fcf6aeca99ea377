package com.fenterio.desktop

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Home-screen requests that come from places with fixed signatures (the left pane's menu). */
object HomeUi {
    /** "group" or "channel" while a create dialog is asked for. */
    var create by mutableStateOf<String?>(null)
}

/** Single column under 700 dp, the profile inline from 1100 dp, the list a third of the width. */
fun paneLayout(width: Int): PaneLayout = PaneLayout(
    single = width < 700,
    inlineProfile = width >= 1100,
    listWidth = if (width < 700) width else (width * 0.3f).toInt().coerceIn(280, 380),
)

/** The signed-in home: chat list or settings on the left, the open chat (or friends) on the right. */
@Composable
fun Home(store: Store, myNick: String, onLogout: () -> Unit) {
    val scope = rememberCoroutineScope()
    val chats = remember(store) { store.chats() }.collectAsState(emptyList())
    val peer = remember { mutableStateOf<String?>(null) }
    val jump = remember { mutableStateOf(0L) }
    val showSettings = remember { mutableStateOf(false) }
    val profileOf = remember { mutableStateOf<String?>(null) }
    var invite by remember { mutableStateOf<String?>(null) }

    val openChat: (String) -> Unit = remember { { n -> peer.value = n; jump.value = 0L; profileOf.value = null; Friends.open = false } }
    val openChatAt: (String, Long) -> Unit = remember { { n, id -> peer.value = n; jump.value = id } }
    // "@name" may be a channel's name: resolveProfileNick opens that channel instead of the card.
    val openProfile: (String) -> Unit = remember {
        { n ->
            profileOf.value = n
            if (n.startsWith("@")) scope.launch {
                resolveProfileNick(n, peer, jump, profileOf)
                // Not a channel, and no card under "@name": a person typed with the "@".
                if (profileOf.value == n && Net.profile(n) == null) profileOf.value = n.drop(1)
            }
        }
    }
    // Leaving or deleting a group from its pane closes its chat too.
    val gone: () -> Unit = remember { { if (peer.value == profileOf.value) peer.value = null; profileOf.value = null } }
    val left = remember(store, myNick) { HomePaneContent(store, chats, myNick, peer, jump, showSettings, openProfile, onLogout) }

    LaunchedEffect(Links.wake) {
        Links.peer?.let { Links.peer = null; openChat(it) }
        Links.join?.let { Links.join = null; invite = it }
        if (Links.wake > 0) ThemeReveal.window?.toFront()
    }

    BoxWithConstraints(Modifier.fillMaxSize().background(MeowBlack)) {
        val layout = paneLayout(maxWidth.value.toInt())
        val p = peer.value
        val prof = profileOf.value
        val right = Friends.open || p != null
        Row(Modifier.fillMaxSize()) {
            if (!layout.single || !right) {
                Box(if (layout.single) Modifier.weight(1f) else Modifier.width(layout.listWidth.dp).fillMaxHeight()) {
                    AnimatedContent(showSettings.value) { isSettings -> left(this, isSettings) }
                }
                if (!layout.single) VerticalDivider(color = MeowDivider)
            }
            if (!layout.single || right) Column(Modifier.weight(1f).fillMaxHeight()) {
                if (layout.single) IconButton(onClick = { if (Friends.open) Friends.open = false else peer.value = null }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("Назад"), tint = MeowTextDim)
                }
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    when {
                        Friends.open -> FriendsPane(onWrite = openChat, onOpenProfile = openProfile, onClose = { Friends.open = false })
                        p != null -> key(p) { ChatPane(store, p, jump.value, openProfile, openChat, openChatAt) }
                        else -> Text(
                            tr("Выберите, кому хотели бы написать"), color = MeowTextDim,
                            modifier = Modifier.align(Alignment.Center),
                        )
                    }
                }
            }
            if (prof != null && layout.inlineProfile) {
                VerticalDivider(color = MeowDivider)
                Box(Modifier.width(340.dp).fillMaxHeight()) {
                    key(prof) { PeerPane(store, prof, onOpenChat = openChat, onClose = { profileOf.value = null }, onGone = gone) }
                }
            }
        }
        if (prof != null && !layout.inlineProfile) Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f))
                .clickable(remember { MutableInteractionSource() }, null) { profileOf.value = null },
            contentAlignment = Alignment.Center,
        ) {
            Surface(
                Modifier.width(400.dp).fillMaxHeight(0.9f).clickable(remember { MutableInteractionSource() }, null) {},
                shape = RoundedCornerShape(12.dp), color = MeowSurface,
            ) {
                key(prof) { PeerPane(store, prof, onOpenChat = openChat, onClose = { profileOf.value = null }, onGone = gone) }
            }
        }
    }

    invite?.let { code -> InviteDialog(code, onJoined = { invite = null; openChat(it) }, onClose = { invite = null }) }
    when (HomeUi.create) {
        "group" -> CreateGroupDialog { id -> HomeUi.create = null; id?.let(openChat) }
        "channel" -> CreateChannelDialog { id -> HomeUi.create = null; id?.let(openChat) }
    }
}
