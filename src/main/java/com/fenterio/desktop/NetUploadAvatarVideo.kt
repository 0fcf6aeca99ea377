package com.fenterio.desktop

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Загрузить видео-аватарку. Возвращает null при успехе, иначе — понятную причину. */
suspend fun uploadAvatarVideo(edit: String, file: File): String? = withContext(Dispatchers.IO) {
    try {
        val c = Net.conn(
            "${MeowConfig.API_BASE}/avatar/video/raw" + (if (edit.isEmpty()) "" else "?edit=${Net.enc(edit)}"),
            "POST", Net.token)
        // A 180000 ms (three-minute) wait for the response after a large upload.
        c.doOutput = true; c.readTimeout = 180000
        c.setFixedLengthStreamingMode(file.length())        // сервер лимитит 60 МБ — без буферизации в RAM
        c.setRequestProperty("Content-Type", "application/octet-stream")
        c.outputStream.use { out -> file.inputStream().use { it.copyTo(out) } }
        val code = c.responseCode; c.disconnect()
        // Any 2xx status is success (null); each other status maps to its own message.
        when (code) {
            in 200..299 -> null
            501 -> tr("Сервер пока не умеет видео-аватарки")
            403 -> tr("Анимированная аватарка доступна с донат-ранга")
            413, 400 -> tr("Видео не подходит (до 60 МБ, mp4, mov или webm)")
            else -> tr("Не удалось загрузить видео")
        }
    } catch (t: Throwable) { tr("Нет связи с сервером") }
}
