package com.fenterio.desktop

/** The peer whose chat should be opened. */
object OpenChat {
    /**
     * Volatile, so a peer written on one thread is visible to others.
     */
    @Volatile var peer = ""
}
