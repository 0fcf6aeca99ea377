/*
 * Bundles reactions, hidden ids and edits, unchanged and in that order, into one Triple.
 */
package com.fenterio.desktop

internal suspend fun combineLocal(reactions: Map<Long, String>, gone: Set<Long>, edits: Map<Long, String>) = Triple(reactions, gone, edits)
