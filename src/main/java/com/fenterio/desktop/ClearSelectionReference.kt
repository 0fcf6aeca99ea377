package com.fenterio.desktop

class ClearSelectionReference(private val receiver: Any) :
    kotlin.jvm.functions.Function0<kotlin.Unit> {
    /**
     * The receiver must be a ChatController, or this call throws ClassCastException.
     */
    override fun invoke() {
        (this.receiver as com.fenterio.desktop.ChatController).clearSelection()
    }
}
