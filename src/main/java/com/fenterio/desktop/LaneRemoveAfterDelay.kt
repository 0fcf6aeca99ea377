package com.fenterio.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/** How long a finished send stays in the list before it is removed. */
private const val SENT_HOLD_MS = 60_000L

/** Waits out the hold, then drops the entry with the same id from the outbox items. */
internal fun removeAfterHold(entry: Outgoing): suspend CoroutineScope.() -> Unit = {
    delay(SENT_HOLD_MS)
    Outbox._items.update { l -> l.filterNot { it.id == entry.id } }
}
