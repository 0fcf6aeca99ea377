/*
 * Forwards messages to a nick; only on success does it refresh the store and then call done.
 */
package com.fenterio.desktop

internal suspend fun ChatController.forwardRemote(real: List<Long>, toNick: String, done: () -> Unit) {
    if (Net.forward(real, toNick)) { store.refresh(); done() }
}
