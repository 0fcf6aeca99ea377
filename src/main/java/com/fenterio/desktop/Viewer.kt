package com.fenterio.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Media viewer state; [open] shows a message's media together with its sender. */
object Viewer {
    var shown by mutableStateOf<Pair<UiMsg, String>?>(null)

    fun open(m: UiMsg, who: String) {
        // Messages without media leave the current value unchanged.
        if (m.media.isNotEmpty()) shown = m to who
    }
}
