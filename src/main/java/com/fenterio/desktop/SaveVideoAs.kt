package com.fenterio.desktop

import androidx.compose.runtime.MutableState
import java.io.File

/** «Сохранить как…» для видео. При успехе помечает «Сохранено». */
private suspend fun saveVideoAs(m: UiMsg, file: File, note: MutableState<String>) {
    // Saves a copy pointing at the chosen path; m keeps its own path.
    if (saveMediaAs(m.copy(path = file.path))) note.value = tr("Сохранено")
}
