package com.fenterio.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

/** Video viewer state; [open] plays a message's video in its own window. */
object VideoView {
    var shown by mutableStateOf<Triple<File, UiMsg, String>?>(null)

    fun open(file: File, m: UiMsg, who: String) {
        // The title uses the sender, then the message name, then a fixed translated label.
        openVideoWindow(file, who.ifEmpty { m.name.ifEmpty { tr("Видео") } })
    }
}
