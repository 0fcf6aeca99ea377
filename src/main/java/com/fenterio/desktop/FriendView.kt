/*
 * Serializable friend entry; every field but nick has a default used when absent from input.
 */
package com.fenterio.desktop

import kotlinx.serialization.Serializable

@Serializable
data class FriendView(
    val nick: String,
    val title: String = "",
    val online: Boolean = false,
    val lastSeen: Long = 0,
    val app: Boolean = false,
    val since: Long = 0,
)
