package com.fenterio.desktop

class NextHitReference(private val receiver: Any) :
    kotlin.jvm.functions.Function1<Int, kotlin.Unit> {
    /**
     * The integer is forwarded to nextHit as is; any other receiver type throws
     * ClassCastException.
     */
    override fun invoke(p0: Int) {
        (this.receiver as com.fenterio.desktop.ChatController).nextHit(p0)
    }
}
