package com.fenterio.desktop

class OpenSearchReference(private val receiver: Any) :
    kotlin.jvm.functions.Function0<kotlin.Unit> {
    /**
     * The cast happens per call, so a wrong receiver fails only when invoked.
     */
    override fun invoke() {
        (this.receiver as com.fenterio.desktop.ChatController).openSearch()
    }
}
