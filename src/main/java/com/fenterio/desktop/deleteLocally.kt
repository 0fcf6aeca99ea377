package com.fenterio.desktop

import kotlinx.coroutines.delay

/** After the delete animation, drops the local rows from the outbox, hides the real ones and
 *  releases the rows' delete-animation state. */
internal suspend fun ChatController.deleteLocally(local: List<Long>, real: List<Long>, ids: Collection<Long>) {
    // Waits 650 ms so the delete animation finishes before the rows vanish.
    delay(650)
    Outbox.remove(local); if (real.isNotEmpty()) gone.value = gone.value + real; _dying.value = _dying.value - ids.toSet()
}
