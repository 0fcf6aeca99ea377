package com.fenterio.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/** Suspends until the lane's wake channel delivers a signal. */
internal fun awaitWake(wake: Channel<Unit>): suspend CoroutineScope.() -> Unit = {
    wake.receive()
}
