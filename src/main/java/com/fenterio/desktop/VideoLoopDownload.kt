package com.fenterio.desktop

/**
 * Saves m.media into f. The Boolean comes straight from Net.downloadLoop.
 */
private fun startLoop(m: UiMsg, f: java.io.File): Boolean = Net.downloadLoop(m.media, f)
