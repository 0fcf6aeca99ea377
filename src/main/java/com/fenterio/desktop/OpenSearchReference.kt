/*
 * Wraps ChatController.openSearch as a no-argument function for callbacks.
 */
package com.fenterio.desktop

class OpenSearchReference(private val receiver: ChatController) : () -> Unit {
    override fun invoke() {
        receiver.openSearch()
    }
}
