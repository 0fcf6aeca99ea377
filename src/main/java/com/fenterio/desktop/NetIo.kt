package com.fenterio.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every exception inside block also becomes null, like a null result.
 */
internal suspend fun <T> io(block: () -> T?): T? = withContext(Dispatchers.IO) {
    try { block() } catch (t: Throwable) { null }
}
