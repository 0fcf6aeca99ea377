package com.fenterio.desktop

/**
 * Saves m.media into f. The Boolean comes straight from Net.downloadLoop.
 */
internal fun startLoop(m: UiMsg, f: java.io.File): Boolean = Net.downloadLoop(m.media, f)
