/*
 * Renders one open conversation. From top to bottom it draws a header, which is a selection bar,
 * an in-chat search field or the peer with call and menu buttons; a pinned-message bar; a message
 * list laid out from the bottom; bot command chips; and either the composer or a strip that takes
 * its place. Forward, delete and clear-history dialogs appear above all of these. All conversation
 * data comes from a ChatController's StateFlows, and user actions go back to the controller or run
 * as action objects on the pane's coroutine scope. The toast, the menu anchor and which dialog is
 * open live in remembered state inside Chat. Composer keeps its own TextFieldValue in step with
 * the controller's draft.
 */
package com.fenterio.desktop

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Forward
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Desktop
import java.net.URI
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.skia.Image as SkiaImage

/**
 * These quick reactions head a message's context menu, and they appear only for messages with a
 * positive id.
 */
private val REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢", "🔥")

/** The chat background tile (placeholder art), drawn faintly while Session.doodles is on. */
private val doodles: ImageBitmap? by lazy {
    // If the resource is missing (the !! throws) or cannot be decoded, the tile becomes null and
    // no background is drawn. Being lazy, it is loaded at most once, on first use.
    runCatching {
        Store::class.java.getResourceAsStream("/doodles.png")!!.use {
            SkiaImage.makeFromEncoded(it.readBytes()).toComposeImageBitmap()
        }
    }.getOrNull()
}

/** One conversation; everything in it is rebuilt when another peer opens. */
@Composable
fun ChatPane(
    store: Store,
    peer: String,
    jump: Long,
    openProfile: (String) -> Unit,
    openChat: (String) -> Unit,
    openChatAt: (String, Long) -> Unit,
) {
    // The jump is passed through unchanged; a new jump for the same peer is handled inside Chat by
    // remember(jump).
    key(peer) { Chat(store, peer, jump, openProfile, openChat, openChatAt) }
}

@Composable
private fun Chat(
    store: Store,
    peer: String,
    jump: Long,
    openProfile: (String) -> Unit,
    openChat: (String) -> Unit,
    openChatAt: (String, Long) -> Unit,
) {
    // The scope lives as long as this peer's pane, so the controller's watches stop with it.
    val scope = rememberCoroutineScope()
    // The controller is remembered without keys, so only the key(peer) above makes a new one.
    val c = remember { ChatController(store, peer, scope) }
    // The conversation stays available as a State object, not just a delegated value, because
    // OpenDiscussionAction receives convState itself rather than a snapshot.
    val convState = c.conversation.collectAsState()
    val conv = convState.value
    val msgs by c.messages.collectAsState()
    val dying by c.dying.collectAsState()
    val unreadFrom by c.unreadFrom.collectAsState()
    val selected by c.selected.collectAsState()
    val search by c.search.collectAsState()
    val hits by c.hits.collectAsState()
    val hit by c.hit.collectAsState()
    val known by store.known.collectAsState()
    val toast = remember { mutableStateOf<String?>(null) }
    val creating = remember { mutableStateOf(false) }
    var menuFor by remember { mutableStateOf<Pair<UiMsg, Offset>?>(null) }
    var forwarding by remember { mutableStateOf<Set<Long>?>(null) }
    var deleting by remember { mutableStateOf<Set<Long>?>(null) }
    var clearing by remember { mutableStateOf(false) }
    var origin by remember { mutableStateOf(Offset.Zero) }
    val listState = rememberLazyListState()
    // rev puts the newest message at index 0, to match the reversed LazyColumn. It is recomputed
    // only when the messages list instance changes.
    val rev = remember(msgs) { msgs.asReversed() }
    val title = conv.title.ifEmpty { peer }
    // A group, channel, bot or ticket chat is not one-to-one. This flag gates blocking, calls and
    // the clear-for-both checkbox.
    val oneToOne = !conv.group && !conv.channel && !conv.bot && conv.ticketNumber == 0L
    val canReply = conv.canText && !conv.blocked && !conv.blockedMe
    // The mute flag is looked up in store.known by nick, ignoring case. A missing entry or a null
    // list counts as not muted.
    val muted = known.orEmpty().firstOrNull { it.nick.equals(peer, true) }?.muted == true

    // show always flashes the message. It scrolls only if the id is in the loaded rev, whose
    // indices match the list items one to one.
    fun show(id: Long) {
        c.flash(id)
        val i = rev.indexOfFirst { it.id == id }
        if (i >= 0) scope.launch { listState.animateScrollToItem(i) }
    }

    // The creating flag blocks a second "support:new" while one is in progress. The same flag and
    // the toast are handed to CreateTicketAction, and the header chip row shows a progress label
    // while the flag is set.
    fun command(cmd: String) {
        if (cmd == "support:new") {
            if (creating.value) return
            creating.value = true
            scope.launch { CreateTicketAction(openChat, creating, toast)() }
        } else scope.launch { SendCommandAction(store, peer, cmd)() }
    }

    // Each new toast value restarts this effect, so a toast stays for 3 s after it was last
    // changed. Setting the same text again does not restart the timer.
    LaunchedEffect(toast.value) {
        if (toast.value != null) {
            delay(3000)
            toast.value = null
        }
    }
    // Stepping through search results, or getting a new result list, scrolls to the current hit.
    // An index out of range does nothing.
    LaunchedEffect(hits, hit) { hits.getOrNull(hit)?.let { show(it) } }
    // jumped is reset whenever jump changes, and a jump of 0 means there is no target. While it is
    // false the view waits for the target to appear in rev, which can take several older pages,
    // and the snap-to-bottom below is held back.
    var jumped by remember(jump) { mutableStateOf(jump == 0L) }
    LaunchedEffect(jump, rev) {
        if (!jumped && rev.any { it.id == jump }) {
            jumped = true
            show(jump)
        }
    }
    // Older pages load as the top of the list comes near.
    LaunchedEffect(rev) {
        // With reverseLayout the last visible index is the oldest message on screen. The flow is
        // restarted for each new rev, so LoadOlderCollector always gets the current list.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .collect(LoadOlderCollector(rev, c))
    }
    // A new newest message keeps the view at the bottom when it was there, or when it is ours.
    LaunchedEffect(rev.firstOrNull()?.key) {
        // This effect is keyed on the newest message's key. An index of 2 or less counts as at the
        // bottom. Requiring jumped keeps a pending jump target from being scrolled away.
        if (jumped && (listState.firstVisibleItemIndex <= 2 || rev.firstOrNull()?.mine == true)) listState.scrollToItem(0)
    }

    // BubbleEnv carries the per-chat settings and callbacks to every MessageBubble. For the menu,
    // subtracting origin, the list box's window position, turns the bubble's left edge and
    // vertical centre into an offset inside that box.
    val env = BubbleEnv(
        peerTitle = title,
        textSize = Session.textSize,
        selecting = selected.isNotEmpty(),
        search = search.orEmpty(),
        onReply = c::reply,
        onMenu = { m, r -> menuFor = m to Offset(r.left, r.center.y) - origin },
        onToggle = c::toggleSelect,
        onReact = c::react,
        onQuote = { show(it) },
        onPhoto = { m -> Viewer.open(m, if (m.mine) tr("Вы") else m.fromTitle.ifEmpty { title }) },
        onRetry = c::retry,
        onLink = { openLink(it, openProfile) },
        group = conv.group,
        canReply = canReply,
        onComments = { m -> scope.launch { OpenDiscussionAction(store, openChatAt, m, convState, peer, toast)() } },
    )

    // Messages with a non-positive id get only copy (if they have text) and delete. Editing needs
    // an own, non-service message in a chat that allows text. A message counts as pinned if its
    // own flag says so or if it is the conversation's pinned message.
    fun messageMenu(m: UiMsg): List<MenuAction> = buildList {
        val real = m.id > 0L
        if (real && canReply) add(MenuAction(tr("Ответить"), Icons.AutoMirrored.Filled.Reply) { c.reply(m) })
        if (real && m.own && conv.canText && !m.service) add(MenuAction(tr("Изменить"), Icons.Filled.Edit) { c.startEdit(m) })
        if (real) {
            val pinned = m.pinned || conv.pinned?.id == m.id
            add(MenuAction(if (pinned) tr("Открепить") else tr("Закрепить"), Icons.Filled.PushPin) { c.pin(m.id, !pinned) })
            add(MenuAction(tr("Переслать"), Icons.AutoMirrored.Filled.Forward) { forwarding = setOf(m.id) })
        }
        if (m.body.isNotEmpty()) add(MenuAction(tr("Копировать текст"), Icons.Filled.ContentCopy) {
            copyText(m.body)
            toast.value = tr("Скопировано")
        })
        if (real) add(MenuAction(tr("Выбрать"), Icons.Filled.CheckCircle) { c.toggleSelect(m) })
        add(MenuAction(tr("Удалить"), Icons.Filled.Delete, danger = true) { deleting = setOf(m.id) })
    }

    // The chat menu is rebuilt on every composition. Blocking is offered only in one-to-one chats,
    // subscribing only in unjoined channels, and clearing history never in channels.
    val chatMenu = buildList {
        if (oneToOne) add(
            if (conv.blocked) MenuAction(tr("Разблокировать"), Icons.Filled.Block) { c.block(false) }
            else MenuAction(tr("Заблокировать"), Icons.Filled.Block, danger = true) { c.block(true) }
        )
        add(
            if (muted) MenuAction(tr("Включить звук"), Icons.AutoMirrored.Filled.VolumeUp) { c.mute(false) }
            else MenuAction(tr("Выключить звук"), Icons.AutoMirrored.Filled.VolumeOff) { c.mute(true) }
        )
        if (conv.channel && !conv.joined) add(MenuAction(tr("Подписаться"), Icons.Filled.PersonAdd) {
            c.join { toast.value = tr("Не удалось подписаться") }
        })
        if (conv.channel && conv.discussion.isNotEmpty()) add(MenuAction(tr("Обсуждение"), Icons.Filled.Forum) { openChat(conv.discussion) })
        if (!conv.channel) add(MenuAction(tr("Очистить историю"), Icons.Filled.DeleteSweep, danger = true) { clearing = true })
    }

    Column(Modifier.fillMaxSize().background(MeowBlack)) {
        // Header: selection, in-chat search, or the peer with its actions.
        Row(
            Modifier.fillMaxWidth().height(60.dp).background(MeowSurface).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A non-empty selection takes the header over search, and search takes it over the
            // normal peer header.
            when {
                selected.isNotEmpty() -> {
                    // The reference objects are remembered per controller, so each recomposition
                    // reuses the same instance.
                    val clear = remember(c) { ClearSelectionReference(c) }
                    IconButton({ clear() }) { Icon(Icons.Filled.Close, tr("Отмена"), tint = MeowTextDim) }
                    Text(trf("Выбрано: %s", selected.size), color = MeowText, modifier = Modifier.weight(1f))
                    IconButton({ forwarding = selected }) { Icon(Icons.AutoMirrored.Filled.Forward, tr("Переслать"), tint = MeowTextDim) }
                    IconButton({ deleting = selected }) { Icon(Icons.Filled.Delete, tr("Удалить"), tint = MeowDanger) }
                }
                search != null -> {
                    val next = remember(c) { NextHitReference(c) }
                    val close = remember(c) { CloseSearchReference(c) }
                    val onSearch = remember(c) { OnSearchReference(c) }
                    val searchFocus = remember { FocusRequester() }
                    // requestFocus can throw if the requester is not yet attached; in that case
                    // the field simply starts unfocused.
                    LaunchedEffect(Unit) { runCatching { searchFocus.requestFocus() } }
                    IconButton({ close() }) { Icon(Icons.Filled.Close, tr("Закрыть"), tint = MeowTextDim) }
                    TextField(
                        search.orEmpty(), { q -> onSearch(q) },
                        Modifier.weight(1f).focusRequester(searchFocus).onPreviewKeyEvent { e ->
                            when {
                                // Only key-down events act. Enter steps with next(1), the same
                                // step as the up-arrow button labelled earlier, and Escape closes
                                // search.
                                e.type != KeyEventType.KeyDown -> false
                                e.key == Key.Enter -> { next(1); true }
                                e.key == Key.Escape -> { close(); true }
                                else -> false
                            }
                        },
                        singleLine = true,
                        placeholder = { Text(tr("Поиск в чате")) },
                        colors = fieldColors(),
                    )
                    // The position is shown 1-based: hit 0 of 5 results reads "1 из 5".
                    if (hits.isNotEmpty()) Text(trf("%s из %s", hit + 1, hits.size), color = MeowTextDim, fontSize = 13.sp,
                        modifier = Modifier.padding(horizontal = 8.dp))
                    IconButton({ next(1) }) { Icon(Icons.Filled.KeyboardArrowUp, tr("Раньше (Enter)"), tint = MeowTextDim) }
                    IconButton({ next(-1) }) { Icon(Icons.Filled.KeyboardArrowDown, tr("Вниз"), tint = MeowTextDim) }
                }
                else -> {
                    Row(
                        Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).clickable { openProfile(peer) }.padding(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        NickAvatar(peer, title, 40.dp)
                        Spacer(Modifier.width(10.dp))
                        Column {
                            Text(title, color = MeowText, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(subtitle(conv), color = if (conv.typing || conv.online) MeowGold else MeowTextDim, fontSize = 12.sp,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    val open = remember(c) { OpenSearchReference(c) }
                    IconButton({ open() }) { Icon(Icons.Filled.Search, tr("Поиск в чате"), tint = MeowTextDim) }
                    // Call buttons appear only in one-to-one chats where neither side has blocked
                    // the other.
                    if (oneToOne && !conv.blocked && !conv.blockedMe) {
                        IconButton({ Calls.start(peer, title, video = false) }) { Icon(Icons.Filled.Call, tr("Звонок"), tint = MeowTextDim) }
                        IconButton({ Calls.start(peer, title, video = true) }) { Icon(Icons.Filled.Videocam, tr("видеозвонок"), tint = MeowTextDim) }
                    }
                    var more by remember { mutableStateOf(false) }
                    Box {
                        IconButton({ more = true }) { Icon(Icons.Filled.MoreVert, tr("Ещё"), tint = MeowTextDim) }
                        DropdownMenu(more, { more = false }) { MenuRows(chatMenu) { more = false } }
                    }
                }
            }
        }
        HorizontalDivider(color = MeowDivider)
        // Tapping the pinned bar flashes the pinned message and scrolls to it if it is loaded.
        conv.pinned?.let { p ->
            Row(
                Modifier.fillMaxWidth().background(MeowSurface).clickable { show(p.id) }.padding(horizontal = 14.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.width(3.dp).height(32.dp).background(MeowGold))
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(tr("Закреплённое сообщение"), color = MeowGold, fontSize = 12.sp)
                    Text(preview(p.body, p.kind), color = MeowText, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            HorizontalDivider(color = MeowDivider)
        }

        // Messages, newest at the bottom.
        Box(
            Modifier.weight(1f).fillMaxWidth()
                .onGloballyPositioned { origin = it.positionInWindow() }
                .drawBehind {
                    // The tile repeats over the whole list area at 12% alpha. Session.doodles is
                    // read here in the draw phase, not during composition.
                    val tile = doodles
                    if (Session.doodles && tile != null)
                        drawRect(ShaderBrush(ImageShader(tile, TileMode.Repeated, TileMode.Repeated)), alpha = 0.12f)
                },
        ) {
            // The empty-chat text sits under the list, which draws nothing when rev is empty.
            if (rev.isEmpty()) Text(tr("Сообщений пока нет — напишите первым"), color = MeowTextDim,
                modifier = Modifier.align(Alignment.Center))
            // reverseLayout puts item 0, the newest message, at the bottom.
            LazyColumn(Modifier.fillMaxSize(), listState, PaddingValues(vertical = 8.dp), reverseLayout = true) {
                items(
                    rev.size,
                    key = IndexedItemKey({ _, m -> m.key }, rev),
                    contentType = IndexedContentType(rev),
                ) { i ->
                    val m = rev[i]
                    Column(Modifier.fillMaxWidth()) {
                        // The unread divider goes above the message whose id equals unreadFrom; 0
                        // means there is none.
                        if (unreadFrom != 0L && m.id == unreadFrom) Text(
                            tr("Непрочитанные сообщения"), color = MeowTextDim, fontSize = 12.sp, textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).background(MeowSurface).padding(vertical = 4.dp),
                        )
                        // A message whose id is in dying fades to transparent over DUST_MS. It
                        // stays in the list until the messages flow drops it.
                        val opacity by animateFloatAsState(if (m.id in dying) 0f else 1f, tween(DUST_MS.toInt()))
                        Box(Modifier.fillMaxWidth().alpha(opacity)) {
                            MessageBubble(m, env, c, conv, store, openChat, openChatAt)
                        }
                    }
                }
            }
            // derivedStateOf makes this recompose only when the index crosses 2, not on every
            // scroll step.
            val away by remember { derivedStateOf { listState.firstVisibleItemIndex > 2 } }
            if (away) SmallFloatingActionButton(
                { scope.launch { ScrollToBottomAction(listState)() } },
                Modifier.align(Alignment.BottomEnd).padding(16.dp),
                containerColor = MeowSurfaceHi,
            ) { Icon(Icons.Filled.KeyboardArrowDown, tr("Вниз"), tint = MeowText) }
            // The menu is anchored by an offset box at the stored point. Every choice sets menuFor
            // to null first, which closes the menu.
            menuFor?.let { (m, at) ->
                Box(Modifier.offset { IntOffset(at.x.roundToInt(), at.y.roundToInt()) }) {
                    DropdownMenu(true, { menuFor = null }) {
                        if (m.id > 0L) Row(Modifier.padding(horizontal = 8.dp)) {
                            REACTIONS.forEach { e ->
                                Text(emojified(e), fontSize = 20.sp, modifier = Modifier.clip(CircleShape)
                                    .clickable { menuFor = null; c.react(m, e) }.padding(6.dp))
                            }
                        }
                        MenuRows(messageMenu(m)) { menuFor = null }
                    }
                }
            }
        }

        toast.value?.let {
            Text(it, color = MeowText, fontSize = 13.sp, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().background(MeowSurfaceHi).padding(6.dp))
        }
        // The chip row shows only when botCommands returns something. The ticket-progress label is
        // drawn inside it, ahead of the chips.
        val commands = botCommands(peer, conv.buttons)
        if (commands.isNotEmpty()) Row(
            Modifier.fillMaxWidth().background(MeowSurface).horizontalScroll(rememberScrollState()).padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (creating.value) Text(tr("Создаём заявку…"), color = MeowTextDim, fontSize = 13.sp)
            commands.forEach { (label, cmd) ->
                Text(botCommandLabel(label, cmd), color = MeowGold, fontSize = 13.sp,
                    modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(MeowSurfaceHi)
                        .clickable { command(cmd) }.padding(horizontal = 12.dp, vertical = 6.dp))
            }
        }

        // Composer, or the strip that stands in for it.
        when {
            // The first matching case wins: an unjoined channel, a chat we blocked, a chat that
            // blocked us, a closed ticket, a read-only channel (which offers the mute toggle), any
            // other chat without text or media rights, and otherwise the composer.
            conv.channel && !conv.joined -> Strip {
                TextButton({ c.join { toast.value = tr("Не удалось подписаться") } }) { Text(tr("Подписаться"), color = MeowGold) }
            }
            conv.blocked -> Strip {
                Text(tr("Заблокирован"), color = MeowTextDim)
                TextButton({ c.block(false) }) { Text(tr("Разблокировать"), color = MeowGold) }
            }
            conv.blockedMe -> Strip { Text(tr("Вы не можете написать этому игроку"), color = MeowTextDim) }
            conv.ticketNumber != 0L && conv.ticketClosed -> Strip {
                Text(tr("Заявка закрыта. Переписка сохранена"), color = MeowTextDim)
                TextButton({ command("support:new") }) { Text(tr("Создать новую заявку"), color = MeowGold) }
            }
            conv.channel && !conv.canText && !conv.canMedia -> Strip {
                TextButton({ c.mute(!muted) }) { Text(if (muted) tr("Включить звук") else tr("Выключить звук"), color = MeowGold) }
            }
            !conv.canText && !conv.canMedia -> Strip {
                Text(
                    if (conv.ticketNumber != 0L) tr("Только просмотр: отвечать может назначенный администратор")
                    else tr("Отправка сообщений ограничена"),
                    color = MeowTextDim,
                )
            }
            else -> Composer(c, conv, peer, title, toast)
        }
    }

    // The forward dialog has no confirm button. Tapping a contact closes it and forwards the ids,
    // and the callback opens that contact's chat.
    forwarding?.let { ids ->
        AlertDialog(
            onDismissRequest = { forwarding = null },
            confirmButton = {},
            dismissButton = { TextButton({ forwarding = null }) { Text(tr("Отмена")) } },
            title = { Text(tr("Переслать")) },
            text = {
                LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    items(known.orEmpty(), key = { it.nick }) { ch ->
                        Row(
                            Modifier.fillMaxWidth().clickable {
                                forwarding = null
                                c.forward(ids, ch.nick) { openChat(ch.nick) }
                            }.padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            NickAvatar(ch.nick, ch.title, 32.dp)
                            Spacer(Modifier.width(10.dp))
                            Text(ch.title.ifEmpty { ch.nick }, color = MeowText, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            },
        )
    }
    // forAll is remembered inside the dialog, so it starts unchecked each time the dialog opens.
    // The for-everyone checkbox shows only if at least one id is positive.
    deleting?.let { ids ->
        var forAll by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = {
                Text(if (ids.size == 1) tr("Удалить сообщение?")
                    else trf("Удалить %s %s?", ids.size, plural(ids.size, "сообщение", "сообщения", "сообщений")))
            },
            text = {
                if (ids.any { it > 0L }) CheckRow(forAll, trf("Также удалить для %s", title)) { forAll = it }
            },
            confirmButton = {
                TextButton({ deleting = null; c.delete(ids, forAll) }) { Text(tr("Удалить"), color = MeowDanger) }
            },
            dismissButton = { TextButton({ deleting = null }) { Text(tr("Отмена")) } },
        )
    }
    // The clear dialog offers clearing for the peer too only in one-to-one chats. The completion
    // callback is left empty.
    if (clearing) {
        var forAll by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { clearing = false },
            title = { Text(if (oneToOne) trf("Очистить историю с %s?", title) else tr("Очистить историю?")) },
            text = {
                Column {
                    Text(tr("Сообщения пропадут из этого чата."))
                    if (oneToOne) CheckRow(forAll, trf("Также очистить для %s", title)) { forAll = it }
                }
            },
            confirmButton = {
                TextButton({ clearing = false; c.clear(forAll) {} }) { Text(tr("Очистить"), color = MeowDanger) }
            },
            dismissButton = { TextButton({ clearing = false }) { Text(tr("Отмена")) } },
        )
    }
}

/**
 * Composer writes and edits messages, completes mentions, attaches files and records voice. Its
 * TextFieldValue keeps the caret and selection, and the controller's draft holds only the text.
 * Edits go to the controller through update, and changes the controller makes are copied back by
 * the effect below.
 */
@Composable
private fun Composer(c: ChatController, conv: Conversation, peer: String, title: String, toast: MutableState<String?>) {
    val draft by c.draft.collectAsState()
    val replyTo by c.replyTo.collectAsState()
    val editing by c.editing.collectAsState()
    // The field starts from the current draft with the caret at its end.
    var field by remember { mutableStateOf(TextFieldValue(c.draft.value, TextRange(c.draft.value.length))) }
    // The controller changes the draft itself on send, edit and cancel; follow it then.
    LaunchedEffect(draft) {
        // Comparing the texts means a draft that echoes our own typing leaves the field, and so
        // its selection, untouched.
        val d = c.draft.value
        if (field.text != d) field = TextFieldValue(d, TextRange(d.length))
    }
    val focus = remember { FocusRequester() }
    // Starting a reply or an edit moves focus to the field. A failed focus request is ignored.
    LaunchedEffect(replyTo, editing) { runCatching { focus.requestFocus() } }
    var members by remember { mutableStateOf(emptyList<String>()) }
    LaunchedEffect(conv.group) {
        // Mention candidates are the group's members other than ourselves, fetched when the group
        // flag is set. A null result leaves the list empty.
        if (conv.group) members = Net.groupInfo(peer)?.members?.filter { !it.me }?.map { it.nick }.orEmpty()
    }
    // Outside groups there is no mention query. Inside a group, up to six members whose nick
    // starts with the query, ignoring case, are suggested.
    val mention = if (conv.group) mentionQuery(field.text, field.selection.start) else null
    val matches = mention?.let { (_, q) -> members.filter { it.startsWith(q, true) }.take(6) }.orEmpty()

    // onDraft is called only when the text changes, so moving the caret or selection alone does
    // not reach the controller.
    fun update(v: TextFieldValue) {
        field = v
        if (v.text != c.draft.value) c.onDraft(v.text)
    }
    fun complete(name: String) {
        // completeMention returns the new text and the caret position, and the caret is placed
        // there.
        val (t, at) = completeMention(field.text, field.selection.start, name)
        update(TextFieldValue(t, TextRange(at)))
    }

    val rec = remember { VoiceRecorder() }
    var recording by remember { mutableStateOf(false) }
    val level by rec.level.collectAsState()
    // When the composer leaves composition, any recording in progress is cancelled.
    DisposableEffect(rec) { onDispose { rec.cancel() } }

    Column(Modifier.fillMaxWidth().background(MeowSurface)) {
        HorizontalDivider(color = MeowDivider)
        matches.forEach { nick ->
            Text("@$nick", color = MeowText, modifier = Modifier.fillMaxWidth().clickable { complete(nick) }
                .padding(horizontal = 16.dp, vertical = 6.dp))
        }
        // While editing, the strip shows the edited message and ignores any reply. Otherwise it
        // shows the reply target, headed by the sender's name.
        val strip = editing?.let { Triple(Icons.Filled.Edit, tr("Редактирование"), it) }
            ?: replyTo?.let { Triple(Icons.AutoMirrored.Filled.Reply, if (it.mine) tr("Вы") else it.fromTitle.ifEmpty { title }, it) }
        strip?.let { (icon, head, m) ->
            Row(Modifier.fillMaxWidth().padding(start = 12.dp, top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, null, tint = MeowGold)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(head, color = MeowGold, fontSize = 12.sp)
                    Text(preview(m.body, m.kind), color = MeowTextDim, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                IconButton({ if (editing != null) c.cancelEdit() else c.cancelReply() }) {
                    Icon(Icons.Filled.Close, tr("Отменить (Esc)"), tint = MeowTextDim)
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(
                {
                    // The file picker runs on the background scope, not the UI thread. The toast
                    // is the callback for a file that is too big or unreadable.
                    background.launch {
                        pickAnyFile()?.let { f ->
                            c.sendFile(f, onTooBig = { toast.value = tr("Файл больше 1 ГБ или не читается") })
                        }
                    }
                },
                enabled = conv.canMedia,
            ) { Icon(Icons.Filled.AttachFile, tr("Прикрепить"), tint = MeowTextDim) }
            if (recording) Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                Text(tr("Отпустите, чтобы отправить") + "    " + tr("‹  Влево — отмена"), color = MeowTextDim, fontSize = 13.sp)
                LinearProgressIndicator({ level }, Modifier.fillMaxWidth().padding(top = 6.dp), color = MeowGold)
            } else TextField(
                field, ::update,
                Modifier.weight(1f).focusRequester(focus).onPreviewKeyEvent { e ->
                    if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Shift+Enter replaces the selection with a newline and puts the caret after
                    // it: "ab|cd" becomes "ab\ncd" with the caret at 3. Plain Enter first
                    // completes the top mention suggestion and otherwise sends. Up on an empty
                    // field uses editLast's result to decide whether the key is consumed. Ctrl or
                    // Cmd+V sends a clipboard image if there is one, and otherwise falls through
                    // to the normal paste.
                    val enter = e.key == Key.Enter || e.key == Key.NumPadEnter
                    when {
                        enter && e.isShiftPressed -> {
                            val s = field.selection
                            update(TextFieldValue(field.text.replaceRange(s.min, s.max, "\n"), TextRange(s.min + 1)))
                            true
                        }
                        enter && matches.isNotEmpty() -> { complete(matches.first()); true }
                        enter -> { c.send(); true }
                        e.key == Key.DirectionUp && field.text.isEmpty() -> c.editLast()
                        e.key == Key.Escape && editing != null -> { c.cancelEdit(); true }
                        e.key == Key.Escape && replyTo != null -> { c.cancelReply(); true }
                        e.key == Key.V && (e.isCtrlPressed || e.isMetaPressed) && conv.canMedia ->
                            clipboardPhoto()?.let { c.sendPhoto(it); true } ?: false
                        else -> false
                    }
                },
                enabled = conv.canText || editing != null,
                placeholder = { Text(if (conv.canText) tr("Сообщение") else tr("Отправка сообщений ограничена")) },
                visualTransformation = EmojiTransformation,
                maxLines = 6,
                colors = fieldColors(),
            )
            // The send button shows while the text is not blank or an edit is open. Otherwise, if
            // media is allowed, the hold-to-record microphone shows instead.
            if (field.text.isNotBlank() || editing != null) {
                IconButton({ c.send() }) { Icon(Icons.AutoMirrored.Filled.Send, tr("Отправить"), tint = MeowGold) }
            } else if (conv.canMedia) {
                // Hold to record; release sends, sliding left first cancels.
                Box(
                    Modifier.size(48.dp).clip(CircleShape).background(if (recording) MeowGold else Color.Transparent)
                        .pointerInput(rec) {
                            // The recorder starts on press. If it cannot start, a toast shows and
                            // the gesture ends. Only the first pointer is followed. Moving more
                            // than 80dp left of the press point sets cancel for good, even if the
                            // finger comes back. Releasing, or losing the pointer, ends the loop;
                            // the recording is then discarded or stopped and sent with rec.millis.
                            awaitEachGesture {
                                val down = awaitFirstDown()
                                if (!rec.start()) {
                                    toast.value = tr("Микрофон недоступен")
                                    return@awaitEachGesture
                                }
                                recording = true
                                var cancel = false
                                while (true) {
                                    val ch = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                                    if (ch.position.x < down.position.x - 80.dp.toPx()) cancel = true
                                    if (!ch.pressed) break
                                }
                                recording = false
                                if (cancel) rec.cancel() else rec.stop()?.let { c.sendVoice(it, rec.millis) }
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Mic, tr("Голосовое сообщение (удерживайте)"), tint = if (recording) MeowOnGold else MeowTextDim)
                }
            }
        }
    }
}

/** Status under the title: ticket, typing, members, bot, or presence. */
private fun subtitle(conv: Conversation): String = when {
    // For tickets the number, the open or closed state and, when claimed and non-empty, the
    // assignee are joined with " · ". The ticket case outranks typing, and typing outranks the
    // member counts and presence.
    conv.ticketNumber != 0L -> listOfNotNull(
        trf("Заявка #%s", conv.ticketNumber),
        if (conv.ticketClosed) tr("Закрыта") else tr("Открыта"),
        conv.ticketAssignee.takeIf { conv.ticketClaimed && it.isNotEmpty() }?.let { trf("Ответственный: %s", it) },
    ).joinToString(" · ")
    conv.typing -> if (conv.typingWho.isNotEmpty()) trf("%s печатает", conv.typingWho) else tr("печатает")
    conv.channel -> "${conv.members} " + plural(conv.members, "подписчик", "подписчика", "подписчиков")
    conv.group -> "${conv.members} " + plural(conv.members, "участник", "участника", "участников") +
        (if (conv.onlineCount > 0) ", " + trf("%s в сети", conv.onlineCount) else "")
    conv.bot -> tr("бот")
    else -> presenceText(conv.online, conv.lastSeen)
}

/** Russian count forms: 1 сообщение, 3 сообщения, 5 сообщений. */
internal fun plural(n: Int, one: String, few: String, many: String): String = tr(
    when {
        // Examples: 21 → one, 11 → many, 23 → few, 112 → many (112 % 100 = 12), 0 → many. The
        // chosen form is then passed through tr.
        n % 10 == 1 && n % 100 != 11 -> one
        n % 10 in 2..4 && n % 100 !in 12..14 -> few
        else -> many
    }
)

/** A name (fenterio://u/, checked by Links) opens as "@name" does in search: a channel's name opens the
 *  channel, any other the card. Other fenterio:// links go the way a deep link does; web links open in the browser. */
private fun openLink(url: String, openProfile: (String) -> Unit) {
    // A recognised nick opens as "@nick". Other links with the fenterio: scheme, matched ignoring
    // case, go to Links.arrive. Anything else goes to the desktop browser, and a malformed URI or
    // browse failure is silently ignored.
    val nick = Links.nickOf(url)
    if (nick != null) openProfile("@$nick")
    else if (url.startsWith("fenterio:", true)) Links.arrive(url)
    else runCatching { Desktop.getDesktop().browse(URI(url)) }
}


@Composable
private fun MenuRows(actions: List<MenuAction>, close: () -> Unit) {
    // close runs before the action, so the menu is already closing when an action opens a dialog
    // or changes state.
    actions.forEach { a ->
        DropdownMenuItem(
            text = { Text(a.label, color = if (a.danger) MeowDanger else MeowText) },
            onClick = { close(); a.run() },
            leadingIcon = { Icon(a.icon, null, tint = if (a.danger) MeowDanger else MeowTextDim) },
        )
    }
}

@Composable
private fun Strip(content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(MeowSurface).padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

@Composable
private fun CheckRow(on: Boolean, label: String, set: (Boolean) -> Unit) {
    // The whole row toggles the value. The checkbox itself passes its new value straight to set.
    Row(Modifier.clickable { set(!on) }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(on, set)
        Text(label)
    }
}

/**
 * The container colour is the same in every state, and the underline indicator is hidden.
 */
@Composable
private fun fieldColors() = TextFieldDefaults.colors(
    focusedContainerColor = MeowSurfaceHi, unfocusedContainerColor = MeowSurfaceHi, disabledContainerColor = MeowSurfaceHi,
    focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
    disabledIndicatorColor = Color.Transparent,
)
