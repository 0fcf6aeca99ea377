package com.fenterio.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/** Suspends until the lane's wake channel delivers the next signal. */
internal fun awaitNextWake(wake: Channel<Unit>): suspend CoroutineScope.() -> Unit = {
    wake.receive()
}
