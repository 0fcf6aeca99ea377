/*
 * Shows a side pane for one peer. Ids starting with "g-" or "c-" open the group or channel card,
 * and any other id opens a person's profile. The profile loads its data once per nick and offers
 * messaging, calls, blocking, verification and friend actions. The group card keeps the last
 * result of Net.groupInfo and loads it again whenever version is incremented; each edit calls the
 * server and, on success, refreshes the store and bumps version, or on failure writes the shared
 * note line. GroupPane, GroupBody and GroupPaneMenuContent share note, version, menuFor (the one
 * member whose menu is open) and granting (the member whose rights dialog is open).
 */
package com.fenterio.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Профиль человека, или карточка группы / канала для пиров "g-" / "c-".
 *  [onGone] runs once a group or channel is left or deleted from its pane. */
@Composable
fun PeerPane(store: Store, peer: String, onOpenChat: (String) -> Unit, onClose: () -> Unit, onGone: () -> Unit) {
    // Only the id prefix decides which card is shown.
    if (peer.startsWith("g-") || peer.startsWith("c-")) GroupPane(store, peer, onOpenChat, onClose, onGone)
    else ProfilePane(store, peer, onOpenChat, onClose)
}

@Composable
private fun ProfilePane(store: Store, nick: String, onOpenChat: (String) -> Unit, onClose: () -> Unit) {
    // Every state is keyed on nick, so opening another person starts from a blank, loading pane.
    val scope = rememberCoroutineScope()
    val info = remember(nick) { mutableStateOf<ProfileInfo?>(null) }
    val failed = remember(nick) { mutableStateOf(false) }
    val conv = remember(nick) { mutableStateOf<Conversation?>(null) }
    val photos = remember(nick) { mutableStateOf<List<MsgView>>(emptyList()) }
    val blocked = remember(nick) { mutableStateOf(false) }
    val verified = remember(nick) { mutableStateOf(false) }
    val note = remember(nick) { mutableStateOf("") }
    val friends = Friends.state.collectAsState()
    // The loads run one after another. failed depends only on the profile load. conv and blocked
    // are set only when peerState returns something, and the photos default to an empty list. The
    // profile appears as soon as it arrives, before the photos finish loading.
    LaunchedEffect(nick) {
        val p = Net.profile(nick)
        info.value = p
        failed.value = p == null
        verified.value = p?.verified == true
        Net.peerState(nick)?.let { conv.value = it; blocked.value = it.blocked }
        photos.value = Net.sharedPhotos(nick) ?: emptyList()
        Friends.refresh()
    }
    val p = info.value
    // An empty display name falls back to the nick.
    val title = p?.name?.ifEmpty { null } ?: nick
    PaneFrame(tr("Профиль"), onClose) {
        // Until the profile loads, only the loading or failure text is shown.
        if (p == null) {
            Text(if (failed.value) tr("Не удалось загрузить") else tr("Загрузка…"), color = MeowTextDim)
        } else {
            NickAvatar(nick, title, 96.dp)
            Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = MeowText, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                if (verified.value) {
                    Icon(Icons.Filled.Verified, null, tint = MeowGold, modifier = Modifier.padding(start = 6.dp).size(18.dp))
                }
            }
            Text("@$nick", color = MeowTextDim, fontSize = 14.sp)
            val c = conv.value
            // Priority: bot, then in game, then online or last seen from the peer state, and
            // otherwise nothing. The online colour is used only when the peer state says online.
            val presence = when {
                p.bot -> tr("бот")
                p.game?.inGame == true -> tr("играет на сервере")
                c != null -> presenceText(c.online, c.lastSeen)
                else -> ""
            }
            if (presence.isNotEmpty()) Text(presence, color = if (c?.online == true) MeowOnline else MeowTextDim, fontSize = 13.sp)
            p.game?.let { RankBadge(it, Modifier.padding(top = 8.dp)) }
            if (p.bio.isNotEmpty()) {
                Header(tr("О себе"))
                Text(p.bio, color = MeowText, fontSize = 14.sp)
            }

            Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                PaneButton(tr("Написать")) { onOpenChat(nick) }
                // The call button is hidden for bots and for blocked people.
                if (!p.bot && !blocked.value) PaneButton(tr("Звонок")) { Calls.start(nick, title, false) }
                if (!p.bot) {
                    // The helpers get the blocked state itself, so the button flips once they
                    // update it.
                    if (blocked.value) PaneButton(tr("Разблокировать")) { scope.launch { unblockPeer(nick, store, blocked) } }
                    else PaneButton(tr("Заблокировать"), MeowDanger) { scope.launch { blockPeer(nick, store, blocked) } }
                }
            }
            if (p.canVerify) {
                PaneButton(if (verified.value) tr("Снять галочку") else tr("Выдать галочку")) {
                    // The target value is computed at tap time, before the coroutine starts.
                    val on = !verified.value
                    scope.launch { verifyPeer(nick, on, verified) }
                }
            }

            if (!p.bot) {
                friends.value // read, so a changed friends list recomposes the state below
                // A null result from Friends.act is shown as a no-connection note. Nothing here
                // clears that note afterwards.
                val act: (String) -> Unit = { a ->
                    scope.launch { if (Friends.act(a, nick) == null) note.value = tr("Нет связи с сервером") }
                }
                Header(tr("Друзья"))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The friendship states are "friend", "sent" and "asks", plus anything else.
                    // The single "remove" action is used to delete a friend, cancel a request and
                    // decline one.
                    when (Friends.stateOf(nick)) {
                        "friend" -> {
                            Text(tr("Уже в друзьях"), color = MeowTextDim, fontSize = 14.sp)
                            PaneButton(tr("Удалить"), MeowDanger) { act("remove") }
                        }
                        "sent" -> {
                            Text(tr("Запрос отправлен"), color = MeowTextDim, fontSize = 14.sp)
                            PaneButton(tr("Отменить")) { act("remove") }
                        }
                        "asks" -> {
                            PaneButton(tr("Принять")) { act("accept") }
                            PaneButton(tr("Отклонить")) { act("remove") }
                        }
                        else -> PaneButton(tr("Добавить в друзья")) { act("request") }
                    }
                }
            }
            if (note.value.isNotEmpty()) Text(note.value, color = MeowTextDim, fontSize = 13.sp)

            if (photos.value.isNotEmpty()) {
                Header(tr("Фото"))
                // A grid of three photos per row. Each tap builds a minimal message for
                // Viewer.open, naming the sender as yourself or by the profile title.
                photos.value.chunked(3).forEach { row ->
                    Row(Modifier.padding(bottom = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        row.forEach { m ->
                            val u = UiMsg(m.id, "", m.mine, m.timestamp, kind = "photo", media = m.media, w = m.w, h = m.h)
                            Box(
                                Modifier.size(96.dp).clip(RoundedCornerShape(6.dp)).background(MeowSurfaceHi)
                                    .clickable { Viewer.open(u, if (m.mine) tr("Вы") else title) }
                            ) { ChatPhoto(m.media, Modifier.fillMaxSize()) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Admin right bits paired with their labels, in display order. The labels go through tr only when
 * shown.
 */
private val RIGHT_LABELS = listOf(
    Rights.INFO to "Изменение профиля группы",
    Rights.DELETE to "Удаление сообщений",
    Rights.BAN to "Исключение участников",
    Rights.INVITE to "Пригласительные ссылки",
    Rights.PIN to "Закрепление сообщений",
    Rights.ADMINS to "Назначение администраторов",
)

/**
 * The same for the rights that ordinary members have, shown as checkboxes.
 */
private val PERM_LABELS = listOf(
    Perms.SEND to "Отправка сообщений",
    Perms.MEDIA to "Отправка медиа",
    Perms.PIN to "Закрепление сообщений",
    Perms.INFO to "Изменение профиля группы",
)

/** Карточка группы или канала: всё из Net.groupInfo, перечитывается при смене version. */
@Composable
internal fun GroupPane(store: Store, id: String, onOpenChat: (String) -> Unit, onClose: () -> Unit, onGone: () -> Unit) {
    // All card state is keyed on id, so switching groups resets it.
    val scope = rememberCoroutineScope()
    val version = remember(id) { mutableIntStateOf(0) }
    val note = remember(id) { mutableStateOf<String?>(null) }
    val menuFor = remember(id) { mutableStateOf<String?>(null) }
    val granting = remember(id) { mutableStateOf<MemberView?>(null) }
    val view = remember(id) { mutableStateOf<GroupView?>(null) }
    val failed = remember(id) { mutableStateOf(false) }
    // Runs again whenever id or version changes. A failed reload keeps the last good card, so
    // failed is true only when nothing has ever loaded.
    LaunchedEffect(id, version.intValue) {
        val g = Net.groupInfo(id)
        if (g != null) view.value = g
        failed.value = g == null && view.value == null
    }
    val info = view.value
    // The pane title depends only on the id prefix.
    PaneFrame(if (id.startsWith("c-")) tr("Канал") else tr("Группа"), onClose) {
        // The note is the shared line where every action reports its outcome, in gold, above the
        // card.
        note.value?.let { Text(it, color = MeowGold, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp)) }
        if (info == null) {
            Text(if (failed.value) tr("Не удалось загрузить") else tr("Загрузка…"), color = MeowTextDim)
        } else {
            GroupBody(store, id, info, scope, note, version, menuFor, granting, onOpenChat, onGone)
        }
    }

    // A member with no rights starts the dialog with Rights.ADMIN, and each checkbox flips one bit
    // with xor. For example, rights 0 pre-checks the ADMIN set.
    granting.value?.let { g ->
        var bits by remember(g) { mutableIntStateOf(if (g.rights == 0) Rights.ADMIN else g.rights) }
        AlertDialog(
            onDismissRequest = { granting.value = null },
            title = { Text(tr("Что может этот администратор")) },
            text = {
                Column {
                    Text(g.title.ifEmpty { g.nick }, color = MeowTextDim, fontSize = 13.sp)
                    RIGHT_LABELS.forEach { (bit, label) -> CheckRow(tr(label), bits and bit != 0) { bits = bits xor bit } }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    granting.value = null
                    val r = bits
                    scope.launch {
                        // The mask is copied before the dialog closes. On success the card
                        // reloads, and otherwise the note reports missing rights.
                        if (Net.groupAdmin(id, g.nick, r)) { store.refresh(); version.intValue += 1 }
                        else note.value = tr("Не хватает прав")
                    }
                }) { Text(tr("Сохранить"), color = MeowGold) }
            },
            dismissButton = { TextButton(onClick = { granting.value = null }) { Text(tr("Отмена"), color = MeowTextDim) } },
        )
    }
}

@Composable
private fun ColumnScope.GroupBody(
    store: Store,
    id: String,
    info: GroupView,
    scope: CoroutineScope,
    note: MutableState<String?>,
    version: MutableIntState,
    menuFor: MutableState<String?>,
    granting: MutableState<MemberView?>,
    onOpenChat: (String) -> Unit,
    onGone: () -> Unit,
) {
    // mine is the current user's rights bitmask, and every section below checks it with can.
    val mine = info.rights
    // Ownership comes from the card flag, or from the member list marking the current user as
    // owner.
    val owner = info.mine || info.members.any { it.me && it.owner }
    // Editing is allowed by the INFO right or by the server's canInfo flag.
    val canEdit = can(mine, Rights.INFO) || info.canInfo
    val channel = info.channel
    // Every successful change refreshes the store and bumps version, which reloads the card.
    val reload: () -> Unit = { store.refresh(); version.intValue += 1 }

    // Avatar
    NickAvatar(id, info.title, 96.dp)
    // The photo is prepared on the IO dispatcher, and a null result means the file could not be
    // opened. After a successful upload the new bytes go straight into Avatars before the reload.
    if (canEdit) {
        PaneButton(tr("Сменить фото")) {
            scope.launch {
                val f = pickPhotoFile() ?: return@launch
                val photo = withContext(Dispatchers.IO) { preparePhoto(f) }
                if (photo == null) { note.value = tr("Не удалось открыть фото"); return@launch }
                if (Net.groupAvatar(id, photo.bytes)) { Avatars.set(id, photo.bytes); reload() }
                else note.value = tr("Не удалось загрузить фото")
            }
        }
    }

    // Title and about
    if (canEdit) {
        // The edit fields reset whenever the server's value changes, so a reload discards unsaved
        // typing.
        var title by remember(info.title) { mutableStateOf(info.title) }
        var about by remember(info.about) { mutableStateOf(info.about) }
        OutlinedTextField(
            title, { title = it }, singleLine = true,
            label = { Text(if (channel) tr("Название канала") else tr("Название группы")) },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        )
        // Save appears only for a real change that is not blank. The description has no blank
        // check, so it can be cleared.
        if (title.trim() != info.title && title.isNotBlank()) {
            PaneButton(tr("Сохранить")) {
                val t = title.trim()
                scope.launch {
                    if (Net.groupTitle(id, t)) { note.value = tr("Сохранено"); reload() } else note.value = tr("Не хватает прав")
                }
            }
        }
        OutlinedTextField(
            about, { about = it },
            label = { Text(tr("Описание")) },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        )
        if (about.trim() != info.about) {
            PaneButton(tr("Сохранить")) {
                val a = about.trim()
                scope.launch {
                    if (Net.groupAbout(id, a)) { note.value = tr("Сохранено"); reload() } else note.value = tr("Не хватает прав")
                }
            }
        }
    } else {
        // Read-only view for members who cannot edit.
        Text(info.title, color = MeowText, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 12.dp))
        if (info.about.isNotEmpty()) Text(info.about, color = MeowText, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
    }
    // Channels always show count. Groups fall back to the member list size when count is 0.
    Text(
        if (channel) tr("Подписчики") + ": " + info.count
        else tr("Участники") + ": " + (if (info.count > 0) info.count else info.members.size),
        color = MeowTextDim, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp),
    )

    // Channel: join, link, discussion
    if (channel && !info.joined) {
        // Offered only to someone not yet subscribed to the channel.
        PaneButton(tr("Подписаться")) {
            scope.launch {
                if (Net.channelJoin(id)) { note.value = tr("Вы подписались"); reload() } else note.value = tr("Не удалось подписаться")
            }
        }
    }
    // The section shows if there is a link to copy or the user may set one.
    if (channel && (canEdit || info.link.isNotEmpty())) {
        Header(tr("Ссылка канала"))
        if (info.link.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(info.link, color = MeowText, fontSize = 14.sp, modifier = Modifier.weight(1f))
                PaneButton(tr("Скопировать")) { copyText(info.link); note.value = tr("Ссылка скопирована") }
            }
        }
        if (canEdit) {
            // The slug states reset when the saved slug changes.
            var slug by remember(info.slug) { mutableStateOf(info.slug) }
            var slugNote by remember(info.slug) { mutableStateOf("") }
            var slugFree by remember(info.slug) { mutableStateOf(true) }
            // Restarts on every keystroke, so typing during the 400 ms delay cancels the pending
            // check. The saved slug and an empty slug need no server check. Otherwise the slug is
            // marked taken while the check runs, and a null result also counts as taken.
            LaunchedEffect(slug, info.slug) {
                when {
                    slug == info.slug -> { slugFree = true; slugNote = if (slug.isEmpty()) "" else tr("Это ссылка канала сейчас.") }
                    slug.isEmpty() -> { slugFree = true; slugNote = tr("Без ссылки канал станет частным.") }
                    else -> {
                        slugFree = false
                        slugNote = tr("Проверяем…")
                        delay(400)
                        val r = Net.channelCheck(slug, id)
                        slugFree = r?.first == true
                        slugNote = channelCheckNote(r)
                    }
                }
            }
            // Input is trimmed on every change, so spaces cannot be typed at its ends.
            OutlinedTextField(slug, { slug = it.trim() }, singleLine = true, modifier = Modifier.fillMaxWidth())
            if (slugNote.isNotEmpty()) Text(slugNote, color = MeowTextDim, fontSize = 13.sp)
            // Save shows only for a changed slug that is known to be free.
            if (slug != info.slug && slugFree) {
                PaneButton(tr("Сохранить")) {
                    val s = slug
                    scope.launch {
                        if (Net.channelSlug(id, s)) { note.value = tr("Ссылка сохранена"); reload() } else note.value = tr("Не удалось сохранить")
                    }
                }
            }
        }
    }
    // Shown when a discussion group is linked or the user may link one.
    if (channel && (canEdit || info.discussion.isNotEmpty())) {
        Header(tr("Обсуждение"))
        if (info.discussion.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(info.discussionTitle.ifEmpty { info.discussion }, color = MeowText, fontSize = 14.sp, modifier = Modifier.weight(1f))
                PaneButton(tr("Открыть группу")) {
                    // As "Leave a comment" does: a subscriber not yet in the discussion is added first.
                    scope.launch {
                        val chat = Net.openDiscussion(id)
                        if (chat != null) { store.refresh(); onOpenChat(chat) } else note.value = tr("Не удалось открыть обсуждение")
                    }
                }
                // An empty nick unlinks the discussion group.
                if (canEdit) PaneButton(tr("Отвязать")) {
                    scope.launch { if (Net.channelDiscussion(id, "")) reload() else note.value = tr("Не хватает прав") }
                }
            }
        }
        if (canEdit) {
            // Only groups that are not channels can be picked. A null list counts as empty.
            val known = store.known.collectAsState()
            val groups = known.value.orEmpty().filter { it.group && !it.channel }
            var picking by remember { mutableStateOf(false) }
            Text(tr("Комментарии к постам идут в эту группу"), color = MeowTextDim, fontSize = 13.sp)
            Box {
                PaneButton(tr("Группа для обсуждения")) { picking = true }
                DropdownMenu(expanded = picking, onDismissRequest = { picking = false }) {
                    // With nothing to pick, a disabled item explains how a group appears here.
                    if (groups.isEmpty()) {
                        DropdownMenuItem(
                            text = { Text(tr("Создайте группу, где вы администратор, и она появится здесь.")) },
                            onClick = { picking = false }, enabled = false,
                        )
                    }
                    groups.forEach { g ->
                        DropdownMenuItem(
                            text = { Text(g.title.ifEmpty { g.nick }) },
                            onClick = {
                                picking = false
                                scope.launch {
                                    // Picking a group links it as this channel's discussion.
                                    if (Net.channelDiscussion(id, g.nick)) { note.value = tr("Обсуждение привязано"); reload() }
                                    else note.value = tr("Не хватает прав")
                                }
                            },
                        )
                    }
                }
            }
        }
    }

    // Invite link
    var inviteNew by remember(info.invite) { mutableStateOf<String?>(null) }
    // A link just fetched or reset comes first, then the server's invite. Groups then fall back to
    // their link; channels do not, since their link has its own section.
    val invite = inviteNew ?: info.invite.ifEmpty { if (channel) "" else info.link }
    // When no link is known but the user may invite, one is fetched once per id without a reset.
    // An empty answer is ignored.
    if (invite.isEmpty() && can(mine, Rights.INVITE)) {
        LaunchedEffect(id) { Net.groupInvite(id, false)?.let { if (it.isNotEmpty()) inviteNew = it } }
    }
    // The section appears if there is a link or the user has the invite right.
    if (invite.isNotEmpty() || can(mine, Rights.INVITE)) {
        Header(tr("Ссылка-приглашение"))
        if (invite.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(invite, color = MeowText, fontSize = 14.sp, modifier = Modifier.weight(1f))
                PaneButton(tr("Скопировать")) { copyText(invite); note.value = tr("Ссылка скопирована") }
            }
        }
        if (can(mine, Rights.INVITE)) {
            // Resetting replaces the shown link with the new one.
            PaneButton(tr("Сбросить ссылку")) {
                scope.launch {
                    val l = Net.groupInvite(id, reset = true)
                    if (!l.isNullOrEmpty()) { inviteNew = l; note.value = tr("Новая ссылка готова") }
                    else note.value = tr("Не хватает прав")
                }
            }
        }
    }

    // Add a member
    if (!channel && can(mine, Rights.INVITE)) {
        // Typed text is kept until an add succeeds.
        var addNick by remember { mutableStateOf("") }
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                addNick, { addNick = it }, singleLine = true,
                placeholder = { Text(tr("Добавить по нику")) },
                modifier = Modifier.weight(1f),
            )
            PaneButton(tr("Добавить")) {
                // Trims and drops one leading "@", so " @bob " becomes "bob". Empty input sends
                // nothing.
                val n = addNick.trim().removePrefix("@")
                if (n.isNotEmpty()) scope.launch {
                    if (Net.groupAdd(id, n)) { addNick = ""; reload() } else note.value = tr("Не удалось добавить")
                }
            }
        }
    }

    // Members
    if (info.members.isNotEmpty()) {
        // Members are labelled subscribers in a channel.
        Header(if (channel) tr("Подписчики") else tr("Участники"))
        info.members.forEach { m ->
            val name = m.title.ifEmpty { m.nick }
            Box {
                // Tapping any member but yourself opens that member's menu. menuFor holds one
                // nick, so only one menu is open at a time.
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                        .clickable(enabled = !m.me) { menuFor.value = m.nick }
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    NickAvatar(m.nick, name, 36.dp)
                    Column(Modifier.weight(1f).padding(start = 10.dp)) {
                        Text(if (m.me) trf("%s (вы)", name) else name, color = MeowText, fontSize = 14.sp)
                        Text(presenceText(m.online, m.lastSeen), color = if (m.online) MeowOnline else MeowTextDim, fontSize = 12.sp)
                    }
                    // Owner outranks admin, and a mute mark may appear next to either.
                    if (m.owner) Mark(tr("владелец"), MeowGold)
                    else if (m.rights != 0) Mark(tr("админ"), MeowGold)
                    if (m.muted != 0) Mark(tr("Не может писать"), MeowDanger)
                }
                // Each menu is anchored in its member's own box, and its entries share the pane's
                // state.
                DropdownMenu(expanded = menuFor.value == m.nick, onDismissRequest = { menuFor.value = null }) {
                    GroupPaneMenuContent(store, id, m, mine, scope, note, version, menuFor, granting, onOpenChat)
                }
            }
        }
    }

    // What members may do
    if (!channel && (owner || mine != 0)) {
        // Shown in groups to the owner or to anyone with some admin right.
        Header(tr("Что могут обычные участники"))
        PERM_LABELS.forEach { (bit, label) ->
            CheckRow(tr(label), info.perms and bit != 0) {
                // The new mask flips the bit on the server's value, not on local state, so the
                // checkbox changes only after the reload.
                val p = info.perms xor bit
                scope.launch { if (Net.groupPerms(id, p)) reload() else note.value = tr("Не хватает прав") }
            }
        }
    }

    // Banned
    if (info.banned.isNotEmpty()) {
        // Everyone sees the ban list, but only the BAN right can lift a ban.
        Header(tr("Чёрный список"))
        info.banned.forEach { b ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(b.title.ifEmpty { b.nick }, color = MeowText, fontSize = 14.sp, modifier = Modifier.weight(1f))
                if (can(mine, Rights.BAN)) PaneButton(tr("Разблокировать")) {
                    scope.launch { if (Net.groupBan(id, b.nick, false)) reload() else note.value = tr("Не хватает прав") }
                }
            }
        }
    }

    // Leave / delete
    var confirm by remember { mutableStateOf<String?>(null) }
    // Groups can always be left, and channels only when joined. Deleting is for the owner only.
    Row(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        if (!channel || info.joined) {
            PaneButton(if (channel) tr("Отписаться") else tr("Покинуть группу"), MeowDanger) { confirm = "leave" }
        }
        if (owner) PaneButton(if (channel) tr("Удалить канал") else tr("Удалить группу"), MeowDanger) { confirm = "delete" }
    }
    // One dialog serves both actions. Its title and warning depend on delete versus leave and on
    // channel versus group.
    confirm?.let { what ->
        val delete = what == "delete"
        AlertDialog(
            onDismissRequest = { confirm = null },
            title = {
                Text(
                    when {
                        delete && channel -> tr("Удалить канал?")
                        delete -> tr("Удалить группу?")
                        channel -> tr("Отписаться от канала?")
                        else -> tr("Покинуть группу?")
                    }
                )
            },
            text = {
                Text(
                    when {
                        delete && channel -> tr("Канал пропадёт у всех подписчиков вместе с постами. Это нельзя отменить.")
                        delete -> tr("Это действие нельзя отменить.")
                        channel -> tr("Вернуться можно по ссылке канала.")
                        else -> tr("Вернуться получится по ссылке-приглашению.")
                    }
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirm = null
                    scope.launch {
                        // On success the store refreshes before onGone runs. Otherwise the note
                        // reports missing rights.
                        val ok = if (delete) Net.groupDelete(id) else Net.groupLeave(id)
                        if (ok) { store.refresh(); onGone() } else note.value = tr("Не хватает прав")
                    }
                }) { Text(if (delete) tr("Удалить") else tr("Покинуть"), color = MeowDanger) }
            },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text(tr("Отмена"), color = MeowTextDim) } },
        )
    }
}

/** Колонка панели: заголовок с крестиком и прокручиваемое содержимое. */
@Composable
private fun PaneFrame(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The header stays fixed while the content takes the remaining height and scrolls. The padding
    // sits inside the scroll, so it scrolls with the content.
    Column(Modifier.fillMaxSize().background(MeowBlack)) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = MeowText, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            IconButton(onClick = onClose) { Icon(Icons.Filled.Close, tr("Закрыть"), tint = MeowTextDim) }
        }
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}


@Composable
private fun PaneButton(text: String, color: Color = MeowGold, onClick: () -> Unit) {
    // A text button in gold by default; risky actions pass MeowDanger.
    TextButton(onClick = onClick) { Text(text, color = color, fontSize = 14.sp) }
}

@Composable
private fun Mark(text: String, color: Color) {
    // The small coloured tag after a member's name.
    Text(text, color = color, fontSize = 12.sp, modifier = Modifier.padding(start = 6.dp))
}

@Composable
private fun CheckRow(label: String, checked: Boolean, onToggle: () -> Unit) {
    // The row and the checkbox both call onToggle. The checkbox's new value is ignored, so the
    // caller decides the new state.
    Row(Modifier.fillMaxWidth().clickable(onClick = onToggle), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(
            checked, { onToggle() },
            colors = CheckboxDefaults.colors(checkedColor = MeowGold, checkmarkColor = MeowOnGold),
        )
        Text(label, color = MeowText, fontSize = 14.sp)
    }
}

internal fun copyText(s: String) {
    // Clipboard errors, such as when no system clipboard is available, are swallowed, and the copy
    // is silently skipped.
    runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(s), null) }
}
