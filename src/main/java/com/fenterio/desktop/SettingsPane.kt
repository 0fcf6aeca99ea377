/*
 * Builds the settings screen as one composable that keeps all of its editable values in local
 * remembered state. A single launched effect fills that state from the network and the photo cache
 * when the pane first appears. Clicks hand work to coroutines from one remembered scope, which
 * write results back into that state. Two private helpers draw the reusable value row and switch
 * row. Two dialogs, for ending a session and for logging out, are drawn outside the scrolling
 * column and are shown while their state is set.
 */
package com.fenterio.desktop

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Profile, appearance, notices, privacy, sessions, cache and sign-out. */
@Composable
fun SettingsPane(myNick: String, onBack: () -> Unit, onLogout: () -> Unit) {
    // One scope serves every click handler here, so pending uploads, saves and refreshes are
    // cancelled when the pane leaves composition.
    val scope = rememberCoroutineScope()
    // Shows Session.name at once, or the nick if it is empty, until the profile load below
    // replaces it.
    val name = remember { mutableStateOf(Session.name.ifEmpty { myNick }) }
    val nameDraft = remember { mutableStateOf("") }
    val nameError = remember { mutableStateOf(false) }
    val editName = remember { mutableStateOf(false) }
    val savedBio = remember { mutableStateOf("") }
    var bioDraft by remember { mutableStateOf("") }
    val editBio = remember { mutableStateOf(false) }
    val bioError = remember { mutableStateOf(false) }
    val bioSaving = remember { mutableStateOf(false) }
    val photoState = remember { mutableStateOf("") }
    var animated by remember { mutableStateOf(false) }
    var hideSeen by remember { mutableStateOf(false) }
    var notify by remember { mutableStateOf(Session.notify) }
    var preview by remember { mutableStateOf(Session.preview) }
    var sessions by remember { mutableStateOf(emptyList<SessionView>()) }
    var ending by remember { mutableStateOf<SessionView?>(null) }
    // Cache size in bytes, shown through sizeText; it stays 0 until the first measurement
    // finishes.
    var cache by remember { mutableLongStateOf(0L) }
    var confirmLogout by remember { mutableStateOf(false) }
    // Shared by the name and bio fields; whichever field is open attaches it.
    val focus = remember { FocusRequester() }

    // Runs once when the pane enters composition, and its steps run in order, so a slow profile
    // call delays the session list and the cache size. If the profile is null, the initial values
    // stay.
    LaunchedEffect(Unit) {
        Net.profile()?.let { p ->
            name.value = p.name; savedBio.value = p.bio; hideSeen = p.hideSeen; animated = p.perms.animatedAvatar
        }
        // A null reply shows an empty session list instead of failing.
        sessions = Net.sessions() ?: emptyList()
        // Measuring the cache touches the disk, so it runs on the IO dispatcher and only the
        // result comes back to update state.
        cache = withContext(Dispatchers.IO) { Photos.cacheSize() }
    }

    Column(Modifier.fillMaxSize().background(MeowSurface)) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("Назад"), tint = MeowTextDim) }
            Text(tr("Настройки"), color = MeowText, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        // weight(1f) gives the scrolling column the height left under the header row, so the back
        // button stays fixed while the rest scrolls.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(bottom = 16.dp)) {
            // Avatar
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.clickable {
                    // A cancelled picker returns null, and then nothing is uploaded.
                    scope.launch { pickPhotoFile()?.let { uploadPickedPhoto(myNick, photoState, it) } }
                }) { NickAvatar(myNick, name.value, 72.dp) }
                Spacer(Modifier.width(12.dp))
                Column {
                    Text("@$myNick", color = MeowTextDim, fontSize = 13.sp)
                    TextButton(onClick = { scope.launch { pickPhotoFile()?.let { uploadPickedPhoto(myNick, photoState, it) } } }) {
                        Text(tr("Сменить фото"), color = MeowGold)
                    }
                    if (animated) TextButton(onClick = {
                        scope.launch {
                            val f = pickAnyFile() ?: return@launch
                            // The status text is set before the upload so it shows during the
                            // wait. A null result then clears it, which hides the status line
                            // below.
                            photoState.value = tr("Загрузка…")
                            photoState.value = Net.uploadAvatarVideo("", f) ?: ""
                        }
                    }) { Text(tr("Видео"), color = MeowGold) }
                }
            }
            // Status line for photo and video uploads. It is hidden whenever the text is empty.
            if (photoState.value.isNotEmpty()) Text(photoState.value, color = MeowTextDim, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp))

            Header(tr("Аккаунт"))
            if (editName.value) {
                OutlinedTextField(
                    nameDraft.value, { nameDraft.value = it; nameError.value = false },
                    label = { Text(tr("Имя в чатах")) }, singleLine = true, isError = nameError.value,
                    supportingText = if (nameError.value) { { Text(tr("Не удалось сохранить")) } } else null,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).focusRequester(focus),
                )
                // This effect enters composition each time editing opens, so focus moves to the
                // field on every open, after the field has attached the requester.
                LaunchedEffect(Unit) { focus.requestFocus() }
                Row(Modifier.padding(horizontal = 8.dp)) {
                    // The state holders are passed, not their values, so settingsPaneSaveName can
                    // update the draft, error, shown name and edit flag from the coroutine.
                    TextButton(onClick = { scope.launch { settingsPaneSaveName(nameDraft, nameError, name, editName) } }) { Text(tr("Сохранить"), color = MeowGold) }
                    // Cancel leaves the draft as it was; it is reset from the current name when
                    // editing reopens.
                    TextButton(onClick = { editName.value = false; nameError.value = false }) { Text(tr("Отмена"), color = MeowTextDim) }
                }
            } else Item(tr("Имя"), name.value) { nameDraft.value = name.value; editName.value = true }
            // bioDraft is a delegated var, so the save call gets a trimmed copy of its value; the
            // other bio states are passed as holders.
            if (editBio.value) {
                OutlinedTextField(
                    bioDraft, { bioDraft = it; bioError.value = false },
                    label = { Text(tr("О себе")) }, placeholder = { Text(tr("Несколько слов о себе")) }, isError = bioError.value,
                    supportingText = if (bioError.value) { { Text(tr("Не удалось сохранить")) } } else null,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).focusRequester(focus),
                )
                LaunchedEffect(Unit) { focus.requestFocus() }
                Row(Modifier.padding(horizontal = 8.dp)) {
                    // bioSaving is set before the coroutine starts, so a second click in the same
                    // frame finds the button disabled. The button stays disabled until bioSaving
                    // is false again.
                    TextButton(enabled = !bioSaving.value, onClick = {
                        bioSaving.value = true
                        scope.launch { settingsPaneSaveBio(bioDraft.trim(), savedBio, editBio, bioError, bioSaving) }
                    }) { Text(tr("Сохранить"), color = MeowGold) }
                    TextButton(onClick = { editBio.value = false; bioError.value = false }) { Text(tr("Отмена"), color = MeowTextDim) }
                }
            } else Item(tr("О себе"), savedBio.value.ifEmpty { tr("Расскажите о себе") }) { bioDraft = savedBio.value; editBio.value = true }

            Header(tr("Оформление"))
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(tr("Тема"), color = MeowText, fontSize = 15.sp, modifier = Modifier.weight(1f))
                // Mode 0 is offered only when season() is true. Off season the list is [1, 2], so
                // two buttons show, and the one equal to MeowPalette.mode is highlighted.
                val modes = (if (MeowPalette.season()) listOf(0 to tr("Новогодняя")) else emptyList()) +
                    listOf(1 to tr("Тёмная"), 2 to tr("Светлая"))
                for ((m, label) in modes) TextButton(onClick = { ThemeReveal.toggle(Offset.Zero, 0f, 0f, m) }) {
                    Text(label, color = if (MeowPalette.mode == m) MeowGold else MeowTextDim)
                }
            }
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(tr("Язык"), color = MeowText, fontSize = 15.sp, modifier = Modifier.weight(1f))
                // "Русский" reads "English" in English, so the button names the language in use.
                TextButton(onClick = { Lang.toggle() }) { Text(tr("Русский"), color = MeowGold) }
            }
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(tr("Размер текста"), color = MeowText, fontSize = 15.sp, modifier = Modifier.weight(1f))
                // Shows the size truncated to an integer; with the slider steps below, it always
                // lands on a whole number.
                Text("${Session.textSize.toInt()}", color = MeowTextDim, fontSize = 14.sp)
            }
            // Nine steps across 12..22 give 11 stops, one per integer from 12 to 22, e.g. 12, 13,
            // … 22.
            Slider(
                Session.textSize, { Session.changeTextSize(it) }, valueRange = 12f..22f, steps = 9,
                colors = SliderDefaults.colors(inactiveTrackColor = MeowDivider),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            )
            Toggle(tr("Узор на фоне чата"), Session.doodles) { Session.changeDoodles(it) }

            Header(tr("Уведомления"))
            // The value is kept in local state as well as written to Session, and the switch reads
            // the local copy.
            Toggle(tr("Уведомления на рабочем столе"), notify) { notify = it; Session.notify = it }
            Toggle(tr("Показывать текст сообщения"), preview) { preview = it; Session.preview = it }

            Header(tr("Конфиденциальность"))
            // The switch flips only after Net.setHideSeen returns true; on a false result it stays
            // where it was.
            Toggle(tr("Скрывать время захода"), hideSeen) { v -> scope.launch { if (Net.setHideSeen(v)) hideSeen = v } }

            Header(tr("Активные сеансы"))
            // The row for the current session cannot be clicked, so it cannot be ended from this
            // list.
            for (s in sessions) Row(
                Modifier.fillMaxWidth().clickable(enabled = !s.current) { ending = s }.padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(s.device.ifEmpty { tr("Неизвестное устройство") }, color = MeowText, fontSize = 15.sp)
                    // Empty parts are dropped before joining, so app "X" with an empty os shows
                    // "X" with no stray comma.
                    Text(listOf(s.app, s.os).filter { it.isNotEmpty() }.joinToString(", "), color = MeowTextDim, fontSize = 13.sp)
                }
                // Other sessions show their last use time, or nothing when lastUsed is 0 or less.
                if (s.current) Text(tr("Это устройство"), color = MeowGold, fontSize = 13.sp)
                else Text(if (s.lastUsed > 0) localizedDate("d MMM HH:mm", Date(s.lastUsed)) else "", color = MeowTextFaint, fontSize = 12.sp)
            }

            Header(tr("Данные и память"))
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(tr("Кэш фото, видео и голосовых"), color = MeowText, fontSize = 15.sp)
                    Text(sizeText(cache), color = MeowTextDim, fontSize = 13.sp)
                }
                // Clearing and measuring happen in the same IO block, so the size shown afterwards
                // is what the cache holds after the clear.
                TextButton(onClick = {
                    scope.launch { cache = withContext(Dispatchers.IO) { Photos.clear(); Photos.cacheSize() } }
                }) { Text(tr("Очистить кэш"), color = MeowGold) }
            }

            Spacer(Modifier.padding(8.dp))
            Button(
                onClick = { confirmLogout = true },
                colors = ButtonDefaults.buttonColors(containerColor = MeowDanger, contentColor = MeowText),
                modifier = Modifier.padding(horizontal = 16.dp),
            ) { Text(tr("Выйти")) }
        }
    }

    // ending is cleared before the network call, so the dialog closes at once while s stays
    // captured. If the refresh returns null, the old list is kept.
    ending?.let { s ->
        AlertDialog(
            onDismissRequest = { ending = null },
            title = { Text(tr("Завершить сеанс?")) },
            text = { Text(s.device.ifEmpty { tr("Неизвестное устройство") } + tr(" выйдет из аккаунта.")) },
            confirmButton = {
                TextButton(onClick = {
                    ending = null
                    scope.launch { Net.endSession(s.id); sessions = Net.sessions() ?: sessions }
                }) { Text(tr("Завершить"), color = MeowDanger) }
            },
            dismissButton = { TextButton(onClick = { ending = null }) { Text(tr("Отмена")) } },
            containerColor = MeowSurfaceHi,
        )
    }
    // The dialog flag is reset before onLogout runs, so the dialog is already closed by the time
    // the logout callback runs.
    if (confirmLogout) AlertDialog(
        onDismissRequest = { confirmLogout = false },
        title = { Text(tr("Выйти из аккаунта?")) },
        text = { Text(tr("Чтобы вернуться, понадобится снова подтвердить вход в игре.")) },
        confirmButton = { TextButton(onClick = { confirmLogout = false; onLogout() }) { Text(tr("Выйти"), color = MeowDanger) } },
        dismissButton = { TextButton(onClick = { confirmLogout = false }) { Text(tr("Отмена")) } },
        containerColor = MeowSurfaceHi,
    )
}

/** A label with its value; a click starts editing. */
@Composable
private fun Item(label: String, value: String, onClick: () -> Unit) {
    // The value is drawn above its smaller, dimmer label. The whole padded row is the click
    // target.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(value, color = MeowText, fontSize = 15.sp)
        Text(label, color = MeowTextDim, fontSize = 12.sp)
    }
}

/**
 * A stateless row: it shows the checked value from the caller and only reports changes through
 * onChange. The switch moves only when the caller updates that value.
 */
@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = MeowText, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Switch(checked, onChange, colors = SwitchDefaults.colors(uncheckedTrackColor = MeowSurfaceHi))
    }
}
