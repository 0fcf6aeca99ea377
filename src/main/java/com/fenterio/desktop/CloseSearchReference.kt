/*
 * Wraps ChatController.closeSearch as a no-argument function for callbacks.
 */
package com.fenterio.desktop

class CloseSearchReference(private val receiver: ChatController) : () -> Unit {
    override fun invoke() {
        receiver.closeSearch()
    }
}
