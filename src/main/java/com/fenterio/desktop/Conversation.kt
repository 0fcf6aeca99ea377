/*
 * Holds one conversation's state as an immutable value: the peer, message list, presence, group,
 * channel and ticket fields. Every field but peer has a default, so a peer string alone builds a
 * blank conversation.
 */
package com.fenterio.desktop

/**
 * As a data class it gets structural equals and copy, so an update is a copy with the changed
 * fields. The pinned field is null when no message is set.
 */
data class Conversation(
    val peer: String, val online: Boolean = false, val lastSeen: Long = 0, val messages: List<MsgView> = emptyList(),
    val title: String = "", val typing: Boolean = false, val bot: Boolean = false, val firstUnread: Long = 0,
    val pinned: MsgView? = null, val blocked: Boolean = false, val blockedMe: Boolean = false, val rev: String = "",
    val same: Boolean = false,
    val group: Boolean = false, val members: Int = 0, val onlineCount: Int = 0, val typingWho: String = "",
    val verified: Boolean = false,
    val rights: Int = 0, val canText: Boolean = true, val canMedia: Boolean = true, val channel: Boolean = false,
    val joined: Boolean = true, val slug: String = "", val discussion: String = "", val buttons: List<Pair<String, String>> = emptyList(),
    val typed: Boolean = false,
    val ticketNumber: Long = 0, val ticketClosed: Boolean = false, val ticketMine: Boolean = false,
    val ticketClaimed: Boolean = false, val ticketAssignee: String = "", val unread: Boolean = false)
