package com.fenterio.desktop

import androidx.compose.runtime.MutableState

internal suspend fun runSearch(
    q: String, store: Store,
    results: MutableState<List<String>>,
    searchFailed: MutableState<Boolean>,
    query: MutableState<String>,
    found: MutableState<List<FoundView>>,
) {
    if (q.isBlank()) { results.value = emptyList(); found.value = emptyList(); searchFailed.value = false; return }
    val nicks = store.search(q.trim())
    // Drop stale results if the query changed while searching
    if (query.value != q) return
    // A null result marks the search failed and shows an empty list.
    searchFailed.value = nicks == null
    results.value = nicks ?: emptyList()
    // Message search needs two characters after trimming, so " a" clears found. Its results are
    // dropped too if the query changed while it ran.
    if (q.trim().length >= 2)
        (Net.searchMessages(q.trim()) ?: emptyList()).let { if (query.value == q) found.value = it }
    else found.value = emptyList()
}
