/*
 * Holds the display state of one chat row as an immutable value. Only nick, title, last and
 * updatedAt must be given, and every other field has a default.
 */
package com.fenterio.desktop

/**
 * Built from the four required values alone, a chat is offline, unpinned, unmuted, has zero unread
 * and mention counts, and has empty mention, avatar and color strings. Use copy to change one
 * field and keep the rest.
 */
data class ChatView(val nick: String, val title: String, val last: String, val updatedAt: Long,
    val online: Boolean = false, val lastSeen: Long = 0, val unread: Int = 0,
    val lastMine: Boolean = false, val lastRead: Boolean = false, val lastKind: String = "",
    val pinned: Boolean = false, val muted: Boolean = false, val archived: Boolean = false, val typing: Boolean = false,
    val bot: Boolean = false, val group: Boolean = false, val members: Int = 0,
    val lastFrom: String = "", val typingWho: String = "",
    val verified: Boolean = false, val channel: Boolean = false,
    /* Число @упоминаний в этом чате. */
    val mentions: Int = 0,
    /* Id упоминания. */
    val mentionId: Long = 0,
    /* Текст упоминания. */
    val mentionText: String = "",
    val mentionFrom: String = "",
    val views: Int = 0, val lastId: Long = 0, val avatar: String = "", val color: String = "")
