package com.fenterio.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Новая группа: название и участники из поиска по нику → Net.createGroup → onDone(peer); отмена → onDone(null). */
@Composable
fun CreateGroupDialog(onDone: (String?) -> Unit) {
    val scope = rememberCoroutineScope()
    var title by remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }
    var found by remember { mutableStateOf<List<String>>(emptyList()) }
    val picked = remember { mutableStateListOf<String>() }
    var note by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    LaunchedEffect(query) {
        val q = query.trim()
        if (q.isEmpty()) { found = emptyList(); return@LaunchedEffect }
        delay(300)
        found = Net.search(q) ?: emptyList()
    }
    AlertDialog(
        onDismissRequest = { onDone(null) },
        title = { Text(tr("Новая группа")) },
        text = {
            Column {
                OutlinedTextField(
                    title, { title = it }, singleLine = true,
                    label = { Text(tr("Название группы")) },
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    query, { query = it }, singleLine = true,
                    placeholder = { Text(tr("Кого добавить? Поиск по нику")) },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
                if (picked.isNotEmpty()) Text(trf("Выбрано: %s", picked.size), color = MeowTextDim, fontSize = 13.sp)
                Column(Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState())) {
                    (picked + found.filter { it !in picked }).forEach { nick ->
                        PickRow(nick, nick in picked) { if (nick in picked) picked.remove(nick) else picked.add(nick) }
                    }
                }
                if (note.isNotEmpty()) Text(note, color = MeowDanger, fontSize = 13.sp)
            }
        },
        confirmButton = {
            TextButton(
                enabled = title.isNotBlank() && !busy,
                colors = ButtonDefaults.textButtonColors(contentColor = MeowGold),
                onClick = {
                    busy = true
                    note = ""
                    scope.launch {
                        val peer = Net.createGroup(title.trim(), picked.toList())
                        busy = false
                        if (!peer.isNullOrEmpty()) onDone(peer) else note = tr("Не удалось создать группу")
                    }
                },
            ) { Text(tr("Создать")) }
        },
        dismissButton = { TextButton(onClick = { onDone(null) }) { Text(tr("Отмена"), color = MeowTextDim) } },
    )
}

/** Новый канал: название, описание и ссылка (проверяется по мере ввода) → Net.createChannel → onDone(peer). */
@Composable
fun CreateChannelDialog(onDone: (String?) -> Unit) {
    val scope = rememberCoroutineScope()
    var title by remember { mutableStateOf("") }
    var about by remember { mutableStateOf("") }
    var slug by remember { mutableStateOf("") }
    var slugNote by remember { mutableStateOf("") }
    var slugFree by remember { mutableStateOf(true) }
    var note by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    LaunchedEffect(slug) {
        if (slug.isEmpty()) { slugFree = true; slugNote = tr("Без ссылки канал станет частным."); return@LaunchedEffect }
        slugFree = false
        slugNote = tr("Проверяем…")
        delay(400)
        val r = Net.channelCheck(slug)
        slugFree = r?.first == true
        slugNote = channelCheckNote(r)
    }
    AlertDialog(
        onDismissRequest = { onDone(null) },
        title = { Text(tr("Новый канал")) },
        text = {
            Column {
                OutlinedTextField(
                    title, { title = it }, singleLine = true,
                    label = { Text(tr("Название канала")) },
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    about, { about = it },
                    label = { Text(tr("Описание (необязательно)")) },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
                OutlinedTextField(
                    slug, { slug = it.trim() }, singleLine = true,
                    label = { Text(tr("Ссылка канала")) },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
                Text(tr("От 4 до 32 латинских букв, цифр и _, первая буква."), color = MeowTextFaint, fontSize = 12.sp)
                if (slugNote.isNotEmpty()) Text(slugNote, color = if (slugFree) MeowTextDim else MeowDanger, fontSize = 13.sp)
                if (note.isNotEmpty()) Text(note, color = MeowDanger, fontSize = 13.sp)
            }
        },
        confirmButton = {
            TextButton(
                enabled = title.isNotBlank() && slugFree && !busy,
                colors = ButtonDefaults.textButtonColors(contentColor = MeowGold),
                onClick = {
                    busy = true
                    note = ""
                    scope.launch {
                        val (peer, code) = Net.createChannel(title.trim(), about.trim(), slug)
                        busy = false
                        if (!peer.isNullOrEmpty()) onDone(peer)
                        else note = if (code > 0) trf("Ошибка сервера: %s", code) else tr("Не удалось создать канал")
                    }
                },
            ) { Text(tr("Создать")) }
        },
        dismissButton = { TextButton(onClick = { onDone(null) }) { Text(tr("Отмена"), color = MeowTextDim) } },
    )
}

/** Текст под полем ссылки канала по ответу Net.channelCheck (free, why); null — нет связи. */
internal fun channelCheckNote(r: Pair<Boolean, String>?): String = when {
    r == null -> tr("Нет связи с сервером")
    r.second.isNotEmpty() -> tr(r.second)
    r.first -> tr("Ссылка свободна.")
    else -> tr("Такая ссылка не подходит.")
}

@Composable
private fun PickRow(nick: String, checked: Boolean, onToggle: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onToggle), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, { onToggle() }, colors = CheckboxDefaults.colors(checkedColor = MeowGold, checkmarkColor = MeowOnGold))
        Text("@$nick", color = MeowText, fontSize = 14.sp)
    }
}
