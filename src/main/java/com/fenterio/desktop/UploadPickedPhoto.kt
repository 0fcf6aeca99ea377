/*
 * Reads the picked file on the IO dispatcher, rejects unreadable or oversized files, then uploads
 * it and caches the bytes under myNick; photoState shows progress or error text and becomes empty
 * on success.
 */
package com.fenterio.desktop

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Загружает выбранный файл как GIF-аватар и ставит его себе. */
suspend fun uploadPickedPhoto(myNick: String, photoState: MutableState<String>, picked: File) {
    photoState.value = tr("Загрузка…")
    val isGif = true
    val bytes = withContext(Dispatchers.IO) { runCatching { picked.readBytes() }.getOrNull() }
    if (bytes == null) { photoState.value = tr("Не удалось открыть файл"); return }
    // The limit is 2 * 1024 * 1024 = 2,097,152 bytes, so a file of exactly that size still passes.
    if (isGif && bytes.size > 2 * 1024 * 1024) { photoState.value = tr("GIF больше 2 МБ"); return }
    val ok = Net.uploadAvatar(bytes, if (isGif) "image/gif" else "image/jpeg")
    if (ok) { Avatars.set(myNick, bytes); photoState.value = "" }
    else photoState.value = tr("Не удалось загрузить фото")
}
