/*
 * Saves the trimmed draft via Net.setName; null sets nameError, otherwise the returned name (not
 * the draft) updates both state and Session and ends editing.
 */
package com.fenterio.desktop

import androidx.compose.runtime.MutableState

internal suspend fun settingsPaneSaveName(
    nameDraft: MutableState<String>,
    nameError: MutableState<Boolean>,
    name: MutableState<String>,
    editName: MutableState<Boolean>,
) {
    val saved = Net.setName(nameDraft.value.trim())
    if (saved == null) nameError.value = true
    else { name.value = saved; Session.name = saved; editName.value = false }
}
