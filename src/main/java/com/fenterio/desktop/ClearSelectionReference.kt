/*
 * Wraps ChatController.clearSelection as a no-argument function for callbacks.
 */
package com.fenterio.desktop

class ClearSelectionReference(private val receiver: ChatController) : () -> Unit {
    override fun invoke() {
        receiver.clearSelection()
    }
}
