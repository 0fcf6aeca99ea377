package com.fenterio.desktop

class CloseSearchReference(private val receiver: Any) :
    kotlin.jvm.functions.Function0<kotlin.Unit> {
    /**
     * Arity 0 matches closeSearch()V, and the receiver is cast to ChatController on every call.
     */
    override fun invoke() {
        (this.receiver as com.fenterio.desktop.ChatController).closeSearch()
    }
}
