/*
 * Renders one chat row. A service row is only a centred text line. Any other row is a bubble,
 * pushed right when m.mine and left otherwise, stacking an optional sender, forward line and
 * quote, then at most one media box, the text with its meta line, a retry line, reactions, a
 * comment link and bot buttons. Every gesture goes to a BubbleEnv callback, and while
 * env.selecting is set each click kind toggles selection instead. Media boxes keep their own state
 * keyed on m.media and report status through the row's shared toast state. MediaViewer is
 * separate: a full-window photo viewer shown while Viewer.shown is set.
 */
package com.fenterio.desktop

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/** One message row: service lines centred, own bubbles on the right, others' on the left. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageBubble(
    m: UiMsg,
    env: BubbleEnv,
    c: ChatController,
    conv: Conversation,
    store: Store,
    openChat: (String) -> Unit,
    openChatAt: (String, Long) -> Unit,
) {
    // Service rows return before any state is remembered, so they get no tint, menu, selection
    // circle or reactions.
    if (m.service) {
        Text(
            m.body, color = MeowTextDim, fontSize = 12.sp, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 6.dp)
        )
        return
    }
    // Downloads, saves and sends started from this row run in this scope, which Compose cancels
    // when the row leaves composition.
    val scope = rememberCoroutineScope()
    // The row's one-line status text, shown under the bubble. FileBox, VideoBox and the comment
    // link may set it, and the effect below clears it again.
    val toast = remember { mutableStateOf<String?>(null) }
    // Kept as a State and never read here, so a change in c.conversation does not recompose the
    // row by itself. The whole State is handed to OpenDiscussionAction.
    val convState = c.conversation.collectAsState()
    val selected by c.selected.collectAsState()
    val flash by c.flash.collectAsState()
    // The pointerInput block below is keyed on Unit and never restarts, so it would keep the first
    // m and env it saw. These updated states let it read the current ones.
    val cur by rememberUpdatedState(m)
    val curEnv by rememberUpdatedState(env)
    // The bubble's rectangle in window coordinates, refreshed on every layout pass and handed to
    // env.onMenu along with the message.
    var bounds by remember { mutableStateOf(Rect.Zero) }

    val isSelected = m.id in selected
    // A flash outranks selection: a row that is flashed and also selected gets alpha 0.25, not
    // 0.12. The colour change is animated rather than instant.
    val rowTint by animateColorAsState(
        when {
            flash == m.id -> MeowGold.copy(alpha = 0.25f)
            isSelected -> MeowGold.copy(alpha = 0.12f)
            else -> Color.Transparent
        }
    )
    // Own bubbles have a gold background, so their text and meta use MeowOnGold. Others' bubbles
    // use the normal text colours.
    val ink = if (m.mine) MeowOnGold else MeowText
    val dim = if (m.mine) MeowOnGold.copy(alpha = 0.7f) else MeowTextDim

    // Keyed on the text, so each new message restarts the 2500 ms timer. Setting the very same
    // string again does not restart it, and setting null cancels it.
    LaunchedEffect(toast.value) {
        if (toast.value != null) { delay(2500); toast.value = null }
    }

    Row(
        Modifier.fillMaxWidth().background(rowTint).padding(horizontal = 12.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // In selection mode a round checkbox sits before the bubble. Tapping the circle toggles
        // the row just as tapping the bubble does.
        if (env.selecting) {
            Box(
                Modifier.size(18.dp).clip(CircleShape)
                    .background(if (isSelected) MeowGold else Color.Transparent)
                    .border(1.5.dp, if (isSelected) MeowGold else MeowTextFaint, CircleShape)
                    .clickable { env.onToggle(m) },
                contentAlignment = Alignment.Center,
            ) { if (isSelected) Text("✓", color = MeowOnGold, fontSize = 11.sp) }
            Spacer(Modifier.width(8.dp))
        }
        // This weight spacer pushes own bubbles to the right edge; the spacer after the bubble
        // does the same for others' bubbles on the left.
        if (m.mine) Spacer(Modifier.weight(1f))
        // The bubble is at most 440 dp wide, and its bounds are recorded before clipping. While
        // selecting, every click kind toggles the row. Otherwise a single click does nothing, a
        // double click replies only when env.canReply, and a long click opens the menu.
        Column(
            Modifier.widthIn(max = 440.dp)
                .onGloballyPositioned { bounds = it.boundsInWindow() }
                .clip(RoundedCornerShape(14.dp))
                .background(if (m.mine) MeowGold else MeowBubbleIn)
                .border(1.dp, if (m.mine) Color.Transparent else MeowBubbleEdge, RoundedCornerShape(14.dp))
                .pointerInput(Unit) {
                    // Watches raw pointer events for a press that includes the secondary button,
                    // i.e. a right click, and opens the menu unless selection mode is on. It reads
                    // cur and curEnv because this loop outlives recompositions.
                    awaitPointerEventScope {
                        while (true) {
                            val e = awaitPointerEvent()
                            if (e.type == PointerEventType.Press && e.buttons.isSecondaryPressed &&
                                !curEnv.selecting) curEnv.onMenu(cur, bounds)
                        }
                    }
                }
                .combinedClickable(
                    onClick = { if (env.selecting) env.onToggle(m) },
                    onDoubleClick = { if (env.selecting) env.onToggle(m) else if (env.canReply) env.onReply(m) },
                    onLongClick = { if (env.selecting) env.onToggle(m) else env.onMenu(m, bounds) },
                )
                .padding(horizontal = 10.dp, vertical = 6.dp)
        ) {
            // The sender, in groups, for others' messages.
            if (env.group && !m.mine && m.fromTitle.ifEmpty { m.from }.isNotEmpty()) {
                Text(
                    m.fromTitle.ifEmpty { m.from }, color = MeowGold, fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // forward takes precedence over forwardNick for the text shown. The line is clickable
            // only when forwardNick is set, since that is what openChat receives. For example,
            // forward "Ann" with an empty forwardNick shows the text with no link.
            val fwd = m.forward.ifEmpty { m.forwardNick }
            if (fwd.isNotEmpty()) {
                Text(
                    trf("Переслано от %s", fwd), color = dim, fontSize = 12.sp, fontStyle = FontStyle.Italic,
                    modifier = if (m.forwardNick.isNotEmpty()) Modifier.clickable { openChat(m.forwardNick) } else Modifier,
                )
            }
            // The quoted reply sits above any media and the text.
            m.reply?.let { r -> Quote(r, env, ink, dim) }

            when {
                // At most one media box is drawn. The order decides which one wins if several
                // flags are set, with photo first.
                m.photo -> PhotoContent(m, env)
                m.file -> FileBox(m, dim, scope, toast)
                m.video -> VideoBox(m, env, dim, scope, toast)
                // VoiceBox draws its own duration line, which is why the caption below skips the
                // body for voice messages.
                m.voice -> VoiceBox(m, dim)
            }

            // Voice bodies are never shown as a caption. With no caption, Meta sits alone at the
            // bubble's end under the media; otherwise TextWithMeta lays it out together with the
            // text.
            val caption = if (m.voice) "" else m.body
            if (caption.isNotBlank()) {
                TextWithMeta(m, env, caption, ink, dim, conv)
            } else {
                Box(Modifier.align(Alignment.End).padding(top = 2.dp)) { Meta(m, env, dim, conv) }
            }

            // The retry line and the red mark in Meta both call env.onRetry for the same failed
            // message.
            if (m.failed) {
                Text(
                    tr("Не отправлено, нажми, чтобы повторить"), color = MeowDanger, fontSize = 11.sp,
                    modifier = Modifier.padding(top = 2.dp).clickable { env.onRetry(m) },
                )
            }

            // One chip per reaction with its emoji and count. Tapping a chip passes that emoji to
            // env.onReact, and chips where r.mine is set get a gold fill and border.
            if (m.reactions.isNotEmpty()) {
                Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    m.reactions.forEach { r ->
                        Text(
                            emojified("${r.emoji} ${r.count}"), fontSize = 13.sp,
                            color = if (r.mine) MeowText else MeowTextDim,
                            modifier = Modifier.clip(RoundedCornerShape(12.dp))
                                .background(if (r.mine) MeowGold.copy(alpha = 0.3f) else MeowSurfaceHi)
                                .border(1.dp, if (r.mine) MeowGold else Color.Transparent, RoundedCornerShape(12.dp))
                                .clickable { env.onReact(m, r.emoji) }
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                        )
                    }
                }
            }

            // Shown on posts and on any message in a channel. With comments > 0, plural picks the
            // word form for the count; with no comments it offers to leave one.
            if (m.post || conv.channel) {
                Text(
                    if (m.comments > 0) "💬 ${m.comments} " + plural(m.comments, "комментарий", "комментария", "комментариев")
                    else tr("Оставить комментарий"),
                    color = if (m.mine) ink else MeowGold, fontSize = 12.sp,
                    modifier = Modifier.padding(top = 4.dp).clip(RoundedCornerShape(8.dp))
                        .clickable {
                            // The discussion is opened in the row scope, and the row's toast state
                            // goes along with it.
                            scope.launch { OpenDiscussionAction(store, openChatAt, m, convState, conv.peer, toast)() }
                        }
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                )
            }

            // Bot buttons: each entry is [label, command].
            m.actions.filter { it.size >= 2 }.forEach { a ->
                val botCommand: (String) -> Unit = { cmd -> scope.launch { SendCommandAction(store, conv.peer, cmd)() } }
                // Only entries with at least two elements reach this point, so a[0] and a[1]
                // exist. The click goes through BotCommandAction, and botCommand sends the chosen
                // command to conv.peer via SendCommandAction.
                Text(
                    botCommandLabel(a[0], a[1]), color = MeowText, fontSize = 13.sp, textAlign = TextAlign.Center,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 4.dp).widthIn(min = 160.dp).clip(RoundedCornerShape(10.dp))
                        .background(MeowSurfaceHi).border(1.dp, MeowDivider, RoundedCornerShape(10.dp))
                        .clickable(onClick = BotCommandAction(botCommand, a))
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }

            // The status text stays at the very bottom of the bubble until the 2.5 s effect clears
            // it.
            toast.value?.let { Text(it, color = dim, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp)) }
        }
        // This spacer mirrors the one before the bubble, so others' bubbles stay on the left.
        if (!m.mine) Spacer(Modifier.weight(1f))
    }
}

@Composable
private fun Quote(r: ReplyView, env: BubbleEnv, ink: Color, dim: Color) {
    // Tapping the quote passes the quoted message's id to env.onQuote.
    Row(
        Modifier.padding(vertical = 4.dp).clip(RoundedCornerShape(6.dp))
            .background(MeowBlack.copy(alpha = 0.12f))
            .clickable { env.onQuote(r.id) }
            .padding(end = 8.dp)
    ) {
        // The side bar uses the bubble's ink when the quoted message is our own, and gold
        // otherwise.
        Box(Modifier.width(3.dp).height(34.dp).background(if (r.mine) ink else MeowGold))
        Column(Modifier.padding(start = 6.dp, top = 2.dp, bottom = 2.dp)) {
            // An empty fromTitle on someone else's quoted message falls back to env.peerTitle.
            Text(
                if (r.mine) tr("Вы") else r.fromTitle.ifEmpty { env.peerTitle },
                color = ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
            )
            // A deleted original shows an italic placeholder. Otherwise preview builds a one-line
            // text from the body and kind.
            Text(
                emojified(if (r.gone) tr("Удалённое сообщение") else preview(r.body, r.kind)),
                color = dim, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                fontStyle = if (r.gone) FontStyle.Italic else FontStyle.Normal,
            )
        }
    }
}

/** Text (or big emoji) and the meta line laid out by [MetaPolicy]. */
@Composable
private fun TextWithMeta(m: UiMsg, env: BubbleEnv, text: String, ink: Color, dim: Color, conv: Conversation) {
    // A one-slot array, not Compose state: onTextLayout writes the latest text layout into it and
    // MetaPolicy reads it while measuring. Writing it therefore triggers no recomposition.
    val holder = remember { arrayOfNulls<TextLayoutResult>(1) }
    // Remembered with the holder, so the policy and the text callbacks keep sharing the same array
    // across recompositions.
    val policy = remember(holder) { MetaPolicy(holder) }
    // Big emoji only when there is no media. They are drawn at three times env.textSize, so a size
    // of 15 gives 45 sp text with a 51 sp line height.
    val big = !m.photo && !m.file && !m.video && bigEmoji(text)
    // Links tapped inside RichBody reach env.onLink through this handler. It is rebuilt whenever
    // env changes, so it never calls a stale callback.
    val links = remember(env) {
        object : UriHandler {
            override fun openUri(uri: String) = env.onLink(uri)
        }
    }
    // Two children, the text and then Meta, are measured and placed together by the shared policy.
    Layout(
        content = {
            if (big) {
                Text(emojified(text.trim()), color = ink, fontSize = (env.textSize * 3).sp,
                    lineHeight = (env.textSize * 3.4f).sp, onTextLayout = { holder[0] = it })
            } else {
                CompositionLocalProvider(LocalUriHandler provides links) {
                    RichBody(text, color = ink, fontSize = env.textSize.sp, names = m.mentions,
                        onTextLayout = { holder[0] = it })
                }
            }
            Meta(m, env, dim, conv)
        },
        measurePolicy = policy,
        modifier = Modifier.padding(top = 2.dp),
    )
}

/** Views, edited, time and the delivery mark. */
@Composable
private fun Meta(m: UiMsg, env: BubbleEnv, dim: Color, conv: Conversation) {
    // Channel posts add the view count, and edited messages get a prefix before the time.
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (m.post || conv.channel) Text(emojified("👁 ${m.views}  "), color = dim, fontSize = 11.sp)
        Text((if (m.edited) tr("изм. ") else "") + clock(m.timestamp), color = dim, fontSize = 11.sp)
        // Only own messages get a delivery mark. Failure outranks pending, which outranks read,
        // and the plain single check means none of these is set.
        if (m.mine) {
            Spacer(Modifier.width(4.dp))
            when {
                // The red mark is also a retry button, just like the line under the bubble.
                m.failed -> Box(
                    Modifier.size(14.dp).clip(CircleShape).background(MeowDanger).clickable { env.onRetry(m) },
                    contentAlignment = Alignment.Center,
                ) { Text("!", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold) }
                m.pending -> Text(emojified("🕓"), color = dim, fontSize = 11.sp)
                m.read -> Text("✓✓", color = dim, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                else -> Text("✓", color = dim, fontSize = 11.sp)
            }
        }
    }
}

/** The upload bar of an own media message still being sent. */
@Composable
private fun SendProgress(m: UiMsg, width: Float) {
    // A negative progress hides the bar, and values above 1 are clamped. The width in dp matches
    // the media box above.
    if (m.pending && m.progress >= 0f) {
        LinearProgressIndicator(
            progress = { m.progress.coerceIn(0f, 1f) },
            modifier = Modifier.padding(top = 4.dp).width(width.dp).height(3.dp),
            color = MeowOnGold, trackColor = MeowOnGold.copy(alpha = 0.2f),
        )
    }
}

/** Width and height for media of w×h pixels, capped to the bubble. */
private fun mediaSize(w: Int, h: Int): Pair<Float, Float> {
    // Unknown or zero sizes fall back to 260×180.
    if (w <= 0 || h <= 0) return 260f to 180f
    // One scale fits the image into a 300×340 box, keeping its aspect ratio, and it can also
    // enlarge small images. Each side is then raised to at least 80. For example, 1200×800 gives s
    // = min(0.25, 0.425) = 0.25, so 300×200. A size of 100×1000 gives s = 0.34, which is 34×340,
    // widened to 80×340.
    val s = minOf(300f / w, 340f / h)
    return (w * s).coerceAtLeast(80f) to (h * s).coerceAtLeast(80f)
}

@Composable
private fun PhotoContent(m: UiMsg, env: BubbleEnv) {
    // Falls back to the local path when there is no media key yet.
    val key = m.media.ifEmpty { m.local }
    val (w, h) = mediaSize(m.w, m.h)
    // While selecting, a tap toggles the row instead of opening the photo.
    Box(
        Modifier.padding(vertical = 2.dp).size(w.dp, h.dp).clip(RoundedCornerShape(10.dp))
            .background(MeowSurfaceHi)
            .clickable { if (env.selecting) env.onToggle(m) else env.onPhoto(m) },
        contentAlignment = Alignment.Center,
    ) {
        // An expired photo shows a note in place of the image.
        if (m.expired) Text(tr("Удалено с сервера"), color = MeowTextDim, fontSize = 12.sp)
        else ChatPhoto(key, Modifier.fillMaxSize())
    }
    // The upload bar uses the photo's own width.
    SendProgress(m, w)
}

@Composable
private fun SmallAction(text: String, color: Color, onClick: () -> Unit) {
    // The small text link that FileBox and VideoBox place under their media.
    Text(
        text, color = color, fontSize = 11.sp,
        modifier = Modifier.padding(top = 2.dp, end = 10.dp).clip(RoundedCornerShape(6.dp))
            .clickable(onClick = onClick).padding(horizontal = 2.dp, vertical = 1.dp),
    )
}

@Composable
private fun FileBox(m: UiMsg, dim: Color, scope: CoroutineScope, toast: MutableState<String?>) {
    // Nothing downloads until the row is tapped; a failed download starts again on the next tap.
    var attempt by remember(m.media) { mutableIntStateOf(0) }
    // Here -1 means no download is running. All three states reset when m.media changes.
    val loading = remember(m.media) { mutableFloatStateOf(-1f) }
    val saved = remember(m.media) { mutableStateOf<File?>(null) }
    val failed = remember(m.media) { mutableStateOf(false) }
    Column(Modifier.padding(vertical = 2.dp)) {
        // The info chip is shown while the file is pending, has no media key, or has not been
        // tapped yet. A tap is accepted only when the file can be fetched, and it moves attempt
        // from 0 to 1, which switches to the download branch.
        if (m.pending || m.media.isEmpty() || attempt == 0) {
            Row(
                Modifier.clip(CircleShape).background(MeowSurfaceHi).border(1.dp, MeowDivider, CircleShape)
                    .clickable(enabled = !m.pending && m.media.isNotEmpty() && !m.expired) { attempt++ }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(emojified("📎"), fontSize = 18.sp)
                Spacer(Modifier.width(8.dp))
                Column {
                    Text(m.name.ifEmpty { tr("Файл") }, color = MeowText, maxLines = 1, fontSize = 13.sp,
                        overflow = TextOverflow.Ellipsis)
                    Text(
                        when {
                            m.expired -> tr("Удалено с сервера")
                            m.pending || m.media.isEmpty() -> sizeText(m.bytes)
                            else -> sizeText(m.bytes) + " · " + tr("Скачать")
                        },
                        color = MeowTextDim, fontSize = 10.sp,
                    )
                }
            }
        } else {
            // Taps do nothing while a download runs. Once the file is saved, a tap opens it. After
            // a failure, a tap clears the flag and bumps attempt.
            Box(Modifier.clickable {
                val f = saved.value
                when {
                    loading.floatValue >= 0f -> {}
                    f != null -> openFile(f)
                    failed.value -> { failed.value = false; attempt++ }
                }
            }) {
                // Keying on attempt throws away FileContent's old composition, so each retry
                // starts it fresh.
                androidx.compose.runtime.key(attempt) { FileContent(m, loading, saved, failed) }
            }
            // Appears once the download has produced a file, and reveals that file.
            saved.value?.let { f -> SmallAction(tr("В Загрузках, показать"), dim) { reveal(f) } }
        }
        SendProgress(m, 200f)
        if (m.media.isNotEmpty() && !m.expired) {
            // The save dialog runs in the row scope and reports through the row's toast.
            SmallAction(tr("Сохранить как…"), dim) { scope.launch { SaveMediaAction(m, toast)() } }
        }
    }
}

/** Where the inline loops of videos are kept. */
private val loopDir = File(System.getProperty("user.home"), "${MeowConfig.DATA}/loops")

@Composable
private fun VideoBox(m: UiMsg, env: BubbleEnv, dim: Color, scope: CoroutineScope, toast: MutableState<String?>) {
    // Loading starts at -1, which shows the preview. A tap sets it to 0, which swaps in
    // VideoContent.
    val (w, h) = mediaSize(m.w, m.h)
    val loading = remember(m.media) { mutableFloatStateOf(-1f) }
    Column(Modifier.padding(vertical = 2.dp)) {
        if (loading.floatValue >= 0f) {
            // Downloads, opens the player window, then sets loading back to -1, which brings the
            // preview back.
            Box(Modifier.size(w.dp, h.dp), contentAlignment = Alignment.Center) {
                VideoContent(m, loading, env.peerTitle)
            }
        } else {
            // These states live inside this branch. Tapping play leaves the branch, which drops
            // them and cancels the effect. When loading returns to -1 the preview is built again
            // and reuses the cached loop file.
            var frame by remember(m.media) { mutableStateOf<ImageBitmap?>(null) }
            var stop by remember(m.media) { mutableStateOf<(() -> Unit)?>(null) }
            // Skipped when there is no key or the video has expired. The file name keeps only
            // letters, digits, '-' and '_' from the key, so "ab/c:1" becomes "abc1.mp4". A missing
            // file is made by startLoop on the IO dispatcher.
            LaunchedEffect(m.media) {
                if (m.media.isEmpty() || m.expired) return@LaunchedEffect
                val f = File(loopDir, m.media.filter { it.isLetterOrDigit() || it == '-' || it == '_' } + ".mp4")
                val ok = f.isFile || withContext(Dispatchers.IO) { startLoop(m, f) }
                // stop holds whatever InlineVideos.start returned, and each frame the loop
                // delivers replaces frame.
                if (ok) stop = InlineVideos.start(f) { frame = it }
            }
            DisposeEffect(stop)
            Box(
                Modifier.size(w.dp, h.dp).clip(RoundedCornerShape(10.dp)).background(MeowSurfaceHi)
                    .clickable(enabled = m.media.isNotEmpty() && !m.expired) {
                        // While selecting, a tap toggles the row; otherwise it starts the full
                        // player.
                        if (env.selecting) env.onToggle(m) else loading.floatValue = 0f
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The latest loop frame fills the box, cropped, under the play button.
                frame?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                if (m.expired) {
                    Text(tr("Видео больше не хранится на сервере"), color = MeowTextDim, fontSize = 12.sp,
                        textAlign = TextAlign.Center, modifier = Modifier.padding(8.dp))
                } else {
                    Box(
                        Modifier.size(46.dp).clip(CircleShape).background(MeowBlack.copy(alpha = 0.5f))
                            .border(2.dp, MeowGold, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) { Text("▶", color = MeowText, fontSize = 18.sp) }
                }
                // The file size sits in the bottom-left corner on a dark backing.
                Text(
                    sizeText(m.bytes), color = MeowText, fontSize = 10.sp,
                    modifier = Modifier.align(Alignment.BottomStart).padding(6.dp)
                        .background(MeowBlack.copy(alpha = 0.5f), RoundedCornerShape(4.dp)).padding(horizontal = 4.dp),
                )
            }
        }
        SendProgress(m, w)
        if (m.media.isNotEmpty() && !m.expired) {
            // saveVideoAs writes its result into note. The effect moves any non-empty text into
            // the row's toast and then empties note again.
            val note = remember { mutableStateOf("") }
            LaunchedEffect(note.value) { if (note.value.isNotEmpty()) { toast.value = note.value; note.value = "" } }
            // download gets an empty progress callback. A null result means there is nothing to
            // save, so no dialog opens.
            SmallAction(tr("Сохранить видео как…"), dim) {
                scope.launch { download(m) {}?.let { f -> saveVideoAs(m, f, note) } }
            }
        }
    }
}

@Composable
private fun VoiceBox(m: UiMsg, dim: Color) {
    // Own messages not yet uploaded are keyed by their local path.
    val key = m.media.ifEmpty { m.local }
    // Decoding runs off the UI thread and restarts when the key changes. It reads the local file
    // if one exists, and otherwise fetches by media key. With neither, the value stays null.
    val voice by produceState<VoiceCodec.Decoded?>(null, key) {
        value = withContext(Dispatchers.IO) {
            val bytes: ByteArray? = if (m.local.isNotEmpty() && File(m.local).isFile) File(m.local).readBytes()
            else if (m.media.isNotEmpty()) Net.media(m.media) else null
            bytes?.let { decodeVoice(it) }
        }
    }
    // The player state is global. mine is non-null only while the player holds this message's key,
    // so other rows show zero progress.
    val playing by VoicePlayer.state.collectAsState()
    val mine = playing?.takeIf { it.key == key }
    val progress = mine?.progress ?: 0f
    val played = if (m.mine) MeowOnGold else MeowGold
    val rest = dim.copy(alpha = 0.45f)
    Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The button stays disabled until decoding finishes, then toggles this message in the
        // player.
        Box(
            Modifier.size(36.dp).clip(CircleShape).background(if (m.mine) MeowOnGold else MeowGold)
                .clickable(enabled = voice != null) { voice?.let { VoicePlayer.toggle(key, it) } },
            contentAlignment = Alignment.Center,
        ) {
            // The pause glyph shows only while this message is the active one and is not paused.
            Text(if (mine != null && !mine.paused) "❚❚" else "▶", color = if (m.mine) MeowGold else MeowOnGold, fontSize = 14.sp)
        }
        Spacer(Modifier.width(8.dp))
        Column {
            val bars = voice?.bars
            // With no decoded data, VoiceCodec.BARS flat bars are drawn. Each value is read as an
            // unsigned byte, from 0 to 255, and scaled to the canvas height, but never below 2 dp.
            // Each bar takes the middle 60% of its slot.
            Canvas(Modifier.width(160.dp).height(26.dp)) {
                val n = bars?.size ?: VoiceCodec.BARS
                val bw = size.width / n
                for (i in 0 until n) {
                    val v = ((bars?.get(i)?.toInt() ?: 0) and 0xFF) / 255f
                    val bh = maxOf(2.dp.toPx(), v * size.height)
                    drawRect(
                        if (i.toFloat() / n < progress) played else rest,
                        topLeft = Offset(i * bw + bw * 0.2f, (size.height - bh) / 2),
                        size = Size(bw * 0.6f, bh),
                    )
                }
            }
            // While active, the line shows elapsed time; otherwise the full length. For 12000 ms
            // at progress 0.25 that is 3 seconds.
            val ms = voice?.millis ?: 0L
            Text(
                countdown(((if (mine != null) ms * progress else ms.toFloat()) / 1000).toInt()),
                color = dim, fontSize = 11.sp,
            )
        }
    }
}


/** The photo viewer over the home screen while [Viewer.shown] is set. */
@Composable
fun MediaViewer() {
    // Nothing is composed while Viewer.shown is null. Clearing it is the only way to close the
    // viewer.
    val (m, who) = Viewer.shown ?: return
    val focus = remember { FocusRequester() }
    val close = { Viewer.shown = null }
    // A tap anywhere on the backdrop closes the viewer, with no ripple. The box must be focusable
    // to receive the Escape key-down, which it consumes by returning true.
    Box(
        Modifier.fillMaxSize().background(MeowBlack.copy(alpha = 0.94f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { close() }
            .focusRequester(focus).focusable()
            .onKeyEvent { if (it.type == KeyEventType.KeyDown && it.key == Key.Escape) { close(); true } else false }
    ) {
        // The loading text stays under the photo until Photos.of returns the image.
        if (Photos.of(m.media) == null) {
            Text(tr("Загрузка…"), color = MeowTextDim, modifier = Modifier.align(Alignment.Center))
        }
        ChatPhoto(m.media, Modifier.fillMaxSize().padding(start = 32.dp, end = 32.dp, top = 64.dp, bottom = 32.dp), ContentScale.Fit)
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(who, color = MeowText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text(clock(m.timestamp), color = MeowTextDim, fontSize = 12.sp)
            }
            // Saving runs in the program-wide background scope, so it continues after the viewer
            // is closed.
            Text(
                tr("Сохранить"), color = MeowGold, fontSize = 14.sp,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { background.launch { savePhotoAs(m.media) } }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            )
            Text(
                tr("Закрыть (Esc)"), color = MeowText, fontSize = 14.sp,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { close() }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }
    }
    // Focus is requested after composition for each new photo, so Escape works without clicking
    // first.
    LaunchedEffect(m) { focus.requestFocus() }
}
