/*
 * Serializable member record whose fields other than nick all have defaults, so input without
 * those keys still decodes.
 */
package com.fenterio.desktop

import kotlinx.serialization.Serializable

@Serializable
data class MemberView(
    val nick: String,
    val title: String = "",
    val owner: Boolean = false,
    val online: Boolean = false,
    val lastSeen: Long = 0,
    val me: Boolean = false,
    val rights: Int = 0,
    val muted: Int = 0,
)
