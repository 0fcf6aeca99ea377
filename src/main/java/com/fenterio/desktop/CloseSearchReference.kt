package com.fenterio.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

class CloseSearchReference(receiver: Any) :
    FunctionReferenceImpl(0, receiver, ChatController::class.java, "closeSearch", "closeSearch()V", 0),
    kotlin.jvm.functions.Function0<kotlin.Unit> {
    /**
     * Arity 0 matches closeSearch()V, and the receiver is cast to ChatController on every call.
     */
    override fun invoke() {
        (this.receiver as com.fenterio.desktop.ChatController).closeSearch()
    }
}
