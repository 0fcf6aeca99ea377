package com.fenterio.desktop

import androidx.compose.runtime.MutableState

internal class OpenMessageAction(
    private val onOpenMessage: (String, Long) -> Unit,
    private val hit: FoundView,
    private val query: MutableState<String>,
    private val results: MutableState<List<String>>,
    private val found: MutableState<List<FoundView>>,
) : Function0<Unit> {
    /**
     * Resets all search state first, then opens the chat with hit.with at message hit.id.
     */
    override fun invoke() {
        query.value = ""; results.value = emptyList(); found.value = emptyList()
        onOpenMessage(hit.with, hit.id)
    }
}
