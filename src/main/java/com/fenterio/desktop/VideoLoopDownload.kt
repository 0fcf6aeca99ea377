/*
 * Hands the message's media and target file to Net.downloadLoop and returns its Boolean unchanged.
 */
package com.fenterio.desktop

import java.io.File

internal fun startLoop(m: UiMsg, f: File): Boolean = Net.downloadLoop(m.media, f)
