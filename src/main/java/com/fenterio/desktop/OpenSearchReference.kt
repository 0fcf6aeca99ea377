package com.fenterio.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

class OpenSearchReference(receiver: Any) :
    FunctionReferenceImpl(0, receiver, ChatController::class.java, "openSearch", "openSearch()V", 0),
    kotlin.jvm.functions.Function0<kotlin.Unit> {
    /**
     * The cast happens per call, so a wrong receiver fails only when invoked.
     */
    override fun invoke() {
        (this.receiver as com.fenterio.desktop.ChatController).openSearch()
    }
}
