package com.fenterio.desktop

import androidx.compose.runtime.MutableState
import java.io.File

/** «Сохранить как…» для видео. При успехе помечает «Сохранено». */
internal suspend fun saveVideoAs(m: UiMsg, file: File, note: MutableState<String>) {
    // Saves a copy pointing at the chosen path; m keeps its own path.
    if (saveMediaAs(m.copy(local = file.path))) note.value = tr("Сохранено")
}
