/*
 * Acts as a no-argument callback that clears the search query and results, then passes the chosen
 * nick to onSelect.
 */
package com.fenterio.desktop

import androidx.compose.runtime.MutableState

internal class SelectNickAction(
    private val onSelect: (String) -> Unit,
    private val nick: String,
    private val query: MutableState<String>,
    private val results: MutableState<List<String>>,
) : Function0<Unit> {
    override fun invoke() {
        query.value = ""; results.value = emptyList(); onSelect(nick)
    }
}
