/*
 * Sends an edit; if the server refuses, the local edit for that id is dropped, otherwise the store
 * refreshes.
 */
package com.fenterio.desktop

internal suspend fun ChatController.finishEditRemote(m: UiMsg, body: String) {
    if (!Net.edit(m.id, body)) edits.value = edits.value - m.id else store.refresh()
}
