package com.fenterio.desktop

/**
 * Packs the three arguments, in argument order, into one Triple.
 */
internal suspend fun combineLocal(r: Map<Long, String>, g: Set<Long>, e: Map<Long, String>) = Triple(r, g, e)
