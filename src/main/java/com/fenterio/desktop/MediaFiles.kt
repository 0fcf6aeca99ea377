package com.fenterio.desktop

import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import javafx.application.Platform
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches a file or video message into the local media folder; progress is a fraction of its size. */
suspend fun download(m: UiMsg, progress: (Float) -> Unit): File? = withContext(Dispatchers.IO) {
    runCatching {
        // Our own sends are already on this disk.
        if (m.local.isNotEmpty() && File(m.local).isFile) return@runCatching File(m.local)
        val to = File(System.getProperty("user.home"), "${MeowConfig.DATA}/files/${m.media}/" +
            File(m.name).name.ifEmpty { "file" })
        if (to.isFile) return@runCatching to
        to.parentFile.mkdirs()
        val total = m.bytes
        if (Net.download(m.media, to) { got -> if (total > 0) progress(got.toFloat() / total) }) to else null
    }.getOrNull()
}

/** «Сохранить как…»: a save dialog, then a copy from this disk or from the server. */
suspend fun saveMediaAs(m: UiMsg): Boolean = withContext(Dispatchers.IO) {
    val dialog = FileDialog(null as Frame?, tr("Сохранить как…"), FileDialog.SAVE)
    dialog.file = File(m.name).name.ifEmpty { "FenteRio_${System.currentTimeMillis()}" }
    dialog.isVisible = true
    val target = dialog.files.firstOrNull() ?: return@withContext false
    runCatching {
        if (m.local.isNotEmpty() && File(m.local).isFile) { File(m.local).copyTo(target, true); true }
        else Net.download(m.media, target) {}
    }.getOrDefault(false)
}

@Volatile private var fxStarted = false

/** Starts the JavaFX toolkit once, kept alive when its windows close. */
@Synchronized
fun videoToolkit() {
    if (fxStarted) return
    runCatching { Platform.startup {} }
    Platform.setImplicitExit(false)
    fxStarted = true
}

fun mediaUri(file: File): String = file.toURI().toString()

/** Opens the file in the system's own program. */
fun openFile(file: File) {
    runCatching { Desktop.getDesktop().open(file) }
}
