/*
 * Sends the command text to the given peer through the store.
 */
package com.fenterio.desktop

class SendCommandAction(private val store: Store, private val peer: String, private val cmd: String) {
    suspend operator fun invoke() {
        store.send(peer, cmd)
    }
}
