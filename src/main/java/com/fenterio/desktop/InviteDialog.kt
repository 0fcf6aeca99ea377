package com.fenterio.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Превью приглашения (Net.groupPreview): вступить (Net.groupJoin → onJoined) или открыть, если уже внутри. */
@Composable
fun InviteDialog(code: String, onJoined: (String) -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    var view by remember(code) { mutableStateOf<InviteView?>(null) }
    var failed by remember(code) { mutableStateOf(false) }
    var note by remember(code) { mutableStateOf("") }
    var busy by remember(code) { mutableStateOf(false) }
    LaunchedEffect(code) {
        val v = Net.groupPreview(code)
        view = v
        failed = v == null
    }
    val v = view
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(if (v?.channel == true) tr("Канал") else tr("Ссылка-приглашение")) },
        text = {
            Column {
                when {
                    failed -> Text(tr("Приглашение отозвано или не существует."), color = MeowTextDim)
                    v == null -> Text(tr("Загрузка…"), color = MeowTextDim)
                    else -> {
                        Text(v.title, color = MeowText, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                        if (v.about.isNotEmpty()) Text(v.about, color = MeowText, fontSize = 14.sp)
                        Text(
                            (if (v.channel) tr("Подписчики") else tr("Участники")) + ": " + v.members,
                            color = MeowTextDim, fontSize = 13.sp,
                        )
                    }
                }
                if (note.isNotEmpty()) Text(note, color = MeowDanger, fontSize = 13.sp)
            }
        },
        confirmButton = {
            if (v != null) {
                if (v.inGroup) {
                    TextButton(onClick = { onJoined(v.id) }) {
                        Text(if (v.channel) tr("Открыть канал") else tr("Открыть группу"), color = MeowGold)
                    }
                } else {
                    TextButton(enabled = !busy, onClick = {
                        busy = true
                        note = ""
                        scope.launch {
                            val peer = Net.groupJoin(code)
                            busy = false
                            if (peer != null) onJoined(peer) else note = tr("Ссылка недействительна")
                        }
                    }) { Text(tr("Вступить"), color = MeowGold) }
                }
            }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(tr("Закрыть"), color = MeowTextDim) } },
    )
}
