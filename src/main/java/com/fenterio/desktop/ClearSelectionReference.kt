package com.fenterio.desktop

import kotlin.jvm.internal.FunctionReferenceImpl

class ClearSelectionReference(receiver: Any) :
    FunctionReferenceImpl(0, receiver, ChatController::class.java, "clearSelection", "clearSelection()V", 0),
    kotlin.jvm.functions.Function0<kotlin.Unit> {
    /**
     * The receiver must be a ChatController, or this call throws ClassCastException.
     */
    override fun invoke() {
        (this.receiver as com.fenterio.desktop.ChatController).clearSelection()
    }
}
