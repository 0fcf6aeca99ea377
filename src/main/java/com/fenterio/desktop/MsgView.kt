/*
 * Holds one message as an immutable value that kotlinx.serialization can encode and decode, with
 * its id, text, ownership flag and timestamp plus optional state such as reply, reactions,
 * mentions and actions.
 */
package com.fenterio.desktop

import kotlinx.serialization.Serializable

/**
 * Every property after timestamp has a default, so serialized input that lacks them still decodes.
 */
@Serializable
data class MsgView(
    val id: Long,
    val body: String,
    val mine: Boolean,
    val timestamp: Long,
    val read: Boolean = false,
    val edited: Boolean = false,
    val pinned: Boolean = false,
    val kind: String = "",
    val media: String = "",
    val w: Int = 0,
    val h: Int = 0,
    val forward: String = "",
    val reply: ReplyView? = null,
    val reactions: List<ReactionView> = emptyList(),
    val name: String = "",
    val from: String = "",
    val fromTitle: String = "",
    val dur: Int = 0,
    val size: Long = 0,
    val expired: Boolean = false,
    val forwardNick: String = "",
    val post: Boolean = false,
    val views: Int = 0,
    val thread: Long = 0L,
    val comments: Int = 0,
    val mentions: List<String> = emptyList(),
    val mentioned: Boolean = false,
    val actions: List<List<String>> = emptyList()
)
