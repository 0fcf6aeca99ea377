package com.fenterio.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

class NextHitReference(receiver: Any) :
    FunctionReferenceImpl(1, receiver, ChatController::class.java, "nextHit", "nextHit(I)V", 0),
    kotlin.jvm.functions.Function1<Int, kotlin.Unit> {
    /**
     * The integer is forwarded to nextHit as is; any other receiver type throws
     * ClassCastException.
     */
    override fun invoke(p0: Int) {
        (this.receiver as com.fenterio.desktop.ChatController).nextHit(p0)
    }
}
