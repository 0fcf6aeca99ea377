package com.fenterio.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The home screen's left side: me, the header buttons, search, and the chat list. */
@Composable
fun LeftPane(
    store: Store,
    chats: List<ChatView>,
    peer: String?,
    onPick: (String) -> Unit,
    myNick: String,
    onSettings: () -> Unit,
    onOpenMessage: (String, Long) -> Unit,
    openProfile: (String) -> Unit,
) {
    val query = remember { mutableStateOf("") }
    val results = remember { mutableStateOf(emptyList<String>()) }
    val searchFailed = remember { mutableStateOf(false) }
    val found = remember { mutableStateOf(emptyList<FoundView>()) }
    var menu by remember { mutableStateOf(false) }
    var archiveOpen by remember { mutableStateOf(false) }
    // Restarted on each change, so the search runs once typing pauses.
    LaunchedEffect(query.value) {
        if (query.value.isNotBlank()) delay(300)
        runSearch(query.value, store, results, searchFailed, query, found)
    }

    Column(Modifier.fillMaxSize().background(MeowSurface)) {
        Row(Modifier.fillMaxWidth().padding(start = 8.dp, end = 4.dp, top = 8.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Row(
                Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).clickable(onClick = onSettings).padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                NickAvatar(myNick, myNick, 36.dp)
                Spacer(Modifier.width(10.dp))
                Text(myNick, color = MeowText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            IconButton(onClick = { ThemeReveal.toggle(Offset.Zero, 0f, 0f) }) {
                Icon(if (MeowPalette.light) Icons.Filled.DarkMode else Icons.Filled.LightMode, tr("Тема"), tint = MeowTextDim)
            }
            IconButton(onClick = { Friends.open = true }) { Icon(Icons.Filled.People, tr("Друзья"), tint = MeowTextDim) }
            Box {
                IconButton(onClick = { menu = true }) { Icon(Icons.Filled.Edit, tr("Создать"), tint = MeowTextDim) }
                DropdownMenu(menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(text = { Text(tr("Новая группа")) }, onClick = { menu = false; HomeUi.create = "group" })
                    DropdownMenuItem(text = { Text(tr("Новый канал")) }, onClick = { menu = false; HomeUi.create = "channel" })
                }
            }
        }
        OutlinedTextField(
            query.value, { query.value = it },
            placeholder = { Text(tr("Поиск")) },
            leadingIcon = { Icon(Icons.Filled.Search, null, tint = MeowTextDim) },
            trailingIcon = if (query.value.isEmpty()) null else {
                { IconButton(onClick = { query.value = "" }) { Icon(Icons.Filled.Close, tr("Закрыть"), tint = MeowTextDim) } }
            },
            singleLine = true,
            shape = RoundedCornerShape(20.dp),
            // "@name" + Enter opens a channel by its name (or the profile of that name).
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                val q = query.value.trim()
                if (q.length > 1 && q.startsWith("@")) { query.value = ""; openProfile(q) }
            }),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        )
        if (query.value.isNotBlank()) LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            item { SectionTitle(tr("Люди")) }
            if (results.value.isEmpty()) item {
                Text(
                    if (searchFailed.value) tr("Нет связи с сервером") else tr("Никого не найдено"),
                    color = MeowTextDim, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                )
            }
            items(results.value) { nick ->
                Row(
                    Modifier.fillMaxWidth().clickable(onClick = SelectNickAction(onPick, nick, query, results)).padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    NickAvatar(nick, nick, 40.dp)
                    Spacer(Modifier.width(10.dp))
                    Text(nick, color = MeowText, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            if (found.value.isNotEmpty()) {
                item { SectionTitle(tr("Сообщения")) }
                items(found.value) { f ->
                    Row(
                        Modifier.fillMaxWidth().clickable(onClick = OpenMessageAction(onOpenMessage, f, query, results, found))
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        NickAvatar(f.with, f.title.ifEmpty { f.with }, 40.dp)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(f.title.ifEmpty { f.with }, color = MeowText, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text((if (f.mine) tr("Вы: ") else "") + f.body, color = MeowTextDim, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        Text(clock(f.timestamp), color = MeowTextFaint, fontSize = 12.sp)
                    }
                }
            }
        } else {
            val (archived, active) = chats.partition { it.archived }
            if (chats.isEmpty()) Text(
                tr("Пока нет чатов"), color = MeowTextDim, fontSize = 14.sp,
                modifier = Modifier.fillMaxWidth().padding(24.dp),
            )
            LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                items(active, key = { it.nick }) { c -> ChatRow(c, c.nick == peer, store, onPick) }
                if (archived.isNotEmpty()) {
                    item {
                        Row(
                            Modifier.fillMaxWidth().clickable { archiveOpen = !archiveOpen }.padding(horizontal = 16.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(tr("Архив"), color = MeowTextDim, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                            Text("${archived.size}", color = MeowTextFaint, fontSize = 13.sp)
                            Icon(if (archiveOpen) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null, tint = MeowTextDim)
                        }
                    }
                    if (archiveOpen) items(archived, key = { "a:" + it.nick }) { c -> ChatRow(c, c.nick == peer, store, onPick) }
                }
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, color = MeowGold, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 16.dp, top = 10.dp, bottom = 4.dp))
}

/** One chat in the list; a right click opens its pin / mute / archive menu. */
@Composable
private fun ChatRow(c: ChatView, selected: Boolean, store: Store, onPick: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val direct = !c.group && !c.channel && !c.bot
    var menu by remember { mutableStateOf(false) }
    Box {
        DropdownMenu(menu, onDismissRequest = { menu = false }) {
            DropdownMenuItem(text = { Text(if (c.pinned) tr("Открепить") else tr("Закрепить")) }, onClick = {
                menu = false; scope.launch { Net.chatPrefs(c.nick, pinned = !c.pinned); store.refresh() }
            })
            DropdownMenuItem(text = { Text(if (c.muted) tr("Включить звук") else tr("Выключить звук")) }, onClick = {
                menu = false; scope.launch { toggleMuted(c.nick, c, store) }
            })
            DropdownMenuItem(text = { Text(if (c.archived) tr("Вернуть из архива") else tr("В архив")) }, onClick = {
                menu = false; scope.launch { Net.chatPrefs(c.nick, archived = !c.archived); store.refresh() }
            })
        }
        Row(
            Modifier.fillMaxWidth().background(if (selected) MeowSurfaceHi else MeowSurface)
                .pointerInput(Unit) {
                    awaitPointerEventScope {
                        while (true) {
                            val e = awaitPointerEvent()
                            if (e.type == PointerEventType.Press && e.buttons.isSecondaryPressed) menu = true
                        }
                    }
                }
                .clickable { onPick(c.nick) }.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box {
                NickAvatar(c.nick, c.title, 48.dp)
                if (direct && c.online) Box(
                    Modifier.align(Alignment.BottomEnd).size(12.dp).clip(CircleShape).background(MeowSurface).padding(2.dp)
                        .clip(CircleShape).background(MeowOnline),
                )
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        c.title.ifEmpty { c.nick }, color = MeowText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                    )
                    if (c.muted) Icon(Icons.AutoMirrored.Filled.VolumeOff, tr("Без звука"), tint = MeowTextFaint, modifier = Modifier.padding(horizontal = 4.dp).size(14.dp))
                    Text(clock(c.updatedAt), color = MeowTextFaint, fontSize = 12.sp)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val line = when {
                        c.typing && c.typingWho.isNotEmpty() -> trf("%s печатает", c.typingWho)
                        c.typing -> tr("печатает")
                        c.lastMine -> tr("Вы: ") + preview(c.last, c.lastKind)
                        c.group && c.lastFrom.isNotEmpty() -> c.lastFrom + ": " + preview(c.last, c.lastKind)
                        else -> preview(c.last, c.lastKind)
                    }
                    Text(
                        line, color = if (c.typing) MeowGold else MeowTextDim, fontSize = 13.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                    )
                    if (c.pinned) Icon(Icons.Filled.PushPin, tr("Закреплён"), tint = MeowTextFaint, modifier = Modifier.padding(start = 4.dp).size(14.dp))
                    if (c.unread > 0) Layout(
                        content = { Text("${c.unread}", color = MeowOnGold, fontSize = 11.sp, fontWeight = FontWeight.SemiBold) },
                        modifier = Modifier.padding(start = 6.dp).clip(RoundedCornerShape(10.dp))
                            .background(if (c.muted) MeowTextFaint else MeowGold),
                        measurePolicy = UnreadBadgePolicy,
                    )
                }
                if (direct) Text(
                    presenceText(c.online, c.lastSeen), color = if (c.online) MeowOnline else MeowTextFaint, fontSize = 11.sp, maxLines = 1,
                )
            }
        }
    }
}

/** An avatar from Avatars, or a plain circle with the first letter while there is none. */
@Composable
internal fun NickAvatar(nick: String, title: String, size: Dp) {
    LaunchedEffect(nick) { Avatars.ensure(nick) }
    val img = Avatars.of(nick)
    if (img != null) Image(img, null, Modifier.size(size).clip(CircleShape), contentScale = ContentScale.Crop)
    else Box(Modifier.size(size).clip(CircleShape).background(MeowGoldDeep), contentAlignment = Alignment.Center) {
        Text(
            title.trimStart('@').take(1).uppercase(), color = MeowOnGold,
            fontSize = (size.value * 0.42f).sp, fontWeight = FontWeight.SemiBold,
        )
    }
}
