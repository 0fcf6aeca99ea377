package com.fenterio.desktop

import kotlinx.coroutines.CoroutineScope

/** Runs the text lane on the text wake channel. */
internal fun textLane(): suspend CoroutineScope.() -> Unit = {
    Outbox.lane(false, Outbox.wakeText)
}
