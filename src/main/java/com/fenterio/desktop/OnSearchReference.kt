package com.fenterio.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

class OnSearchReference(receiver: Any) :
    FunctionReferenceImpl(1, receiver, ChatController::class.java, "onSearch", "onSearch(Ljava/lang/String;)V", 0),
    kotlin.jvm.functions.Function1<String, kotlin.Unit> {
    /**
     * The search text passes through unchanged, and the receiver must be a ChatController.
     */
    override fun invoke(p0: String) {
        (this.receiver as com.fenterio.desktop.ChatController).onSearch(p0)
    }
}
