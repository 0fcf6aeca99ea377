package com.fenterio.desktop

/** IDs of the loaded messages whose body contains the in-chat search query, in reverse order. */
internal suspend fun matchingIds(q: String?, ms: List<UiMsg>): List<Long> = if (q.isNullOrBlank()) emptyList()
    else ms.filter { it.body.contains(q.trim(), true) }.map { it.id }.reversed()
