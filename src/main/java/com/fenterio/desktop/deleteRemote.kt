package com.fenterio.desktop

/** Remote call for a confirmed delete; un-hides the messages if the server refuses. */
internal suspend fun ChatController.deleteRemote(real: List<Long>, forAll: Boolean) {
    // A refused delete un-hides the rows. Only a success tells the store.
    if (!Net.delete(real, forAll)) gone.value = gone.value - real.toSet()
    else store.messagesDeleted(real)
}
