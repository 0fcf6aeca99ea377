/*
 * Saves v through Net.setBio; on true it stores v and leaves edit mode, otherwise it sets
 * bioError, and bioSaving is cleared either way.
 */
package com.fenterio.desktop

import androidx.compose.runtime.MutableState

internal suspend fun settingsPaneSaveBio(
    v: String,
    savedBio: MutableState<String>,
    editBio: MutableState<Boolean>,
    bioError: MutableState<Boolean>,
    bioSaving: MutableState<Boolean>,
) {
    if (Net.setBio(v)) { savedBio.value = v; editBio.value = false }
    else bioError.value = true
    bioSaving.value = false
}
