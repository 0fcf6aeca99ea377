package com.fenterio.desktop

class OnSearchReference(private val receiver: Any) :
    kotlin.jvm.functions.Function1<String, kotlin.Unit> {
    /**
     * The search text passes through unchanged, and the receiver must be a ChatController.
     */
    override fun invoke(p0: String) {
        (this.receiver as com.fenterio.desktop.ChatController).onSearch(p0)
    }
}
