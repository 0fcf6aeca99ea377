/*
 * Saves the message's media and shows a toast only when saving succeeds.
 */
package com.fenterio.desktop

import androidx.compose.runtime.MutableState

class SaveMediaAction(private val m: UiMsg, private val toast: MutableState<String?>) {
    suspend operator fun invoke() {
        val ok = saveMediaAs(m)
        if (ok) toast.value = tr("Сохранено")
    }
}
