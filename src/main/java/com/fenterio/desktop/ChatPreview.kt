package com.fenterio.desktop

/** Stamp the last-message preview fields onto a chat from its newest message
 *  (highest id). With no messages the preview fields are cleared and the
 *  chat's own updatedAt is kept. */
internal fun ChatView.withPreview(messages: List<MsgView>): ChatView {
  // Newest means highest id, not latest timestamp; an empty list gives null and the blank
  // defaults.
  val last = messages.maxByOrNull { it.id }
  return copy(
    last = last?.body ?: "",
    lastKind = last?.kind ?: "",
    lastFrom = last?.let { it.fromTitle.ifEmpty { it.from } } ?: "",
    lastMine = last?.mine ?: false,
    lastRead = last?.read ?: false,
    updatedAt = last?.timestamp ?: updatedAt,
    unread = 0,
    views = 0,
    lastId = 0,
    avatar = "",
    color = "")
}
