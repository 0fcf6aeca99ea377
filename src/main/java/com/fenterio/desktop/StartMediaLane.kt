package com.fenterio.desktop

import kotlinx.coroutines.CoroutineScope

/** Runs the media lane on the media wake channel. */
internal fun mediaLane(): suspend CoroutineScope.() -> Unit = {
    Outbox.lane(true, Outbox.wakeMedia)
}
