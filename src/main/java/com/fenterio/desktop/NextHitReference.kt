package com.fenterio.desktop

class NextHitReference(private val receiver: ChatController) : (Int) -> Unit {
    /** The step is forwarded to nextHit as is. */
    override fun invoke(step: Int) {
        receiver.nextHit(step)
    }
}
