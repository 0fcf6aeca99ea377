package com.fenterio.desktop

internal const val DUST_MS = 650L

private fun ui(msg: MsgView): UiMsg = UiMsg(
  msg.id, msg.body, msg.mine, msg.timestamp, msg.read, edited = msg.edited, pinned = msg.pinned,
  kind = msg.kind, media = msg.media, w = msg.w, h = msg.h, forward = msg.forward, reply = msg.reply,
  reactions = msg.reactions, name = msg.name, from = msg.from, fromTitle = msg.fromTitle,
  dur = msg.dur, size = msg.size, expired = msg.expired, forwardNick = msg.forwardNick,
  post = msg.post, views = msg.views,
  thread = msg.thread, comments = msg.comments, mentions = msg.mentions,
  mentioned = msg.mentioned, actions = msg.actions)

/**
 * Only a send with no sentAs yet that is neither dead nor failed shows as sending; a dead send
 * shows as failed. Photos use a "local<id>" key rather than o.local.
 */
private fun ui(o: Outgoing): UiMsg = UiMsg(o.id, o.body, true, o.at, sending = o.sentAs == 0L && !o.dead && !o.failed,
  failed = o.failed || o.dead, kind = o.kind, media = o.media, w = o.w, h = o.h, reply = o.reply,
  local = if (o.kind == "photo") "local${o.id}" else o.local, sentAs = o.sentAs, rid = o.id, name = o.name,
  dur = o.dur, size = o.size, progress = o.progress)

/** True when the text is a run of one to three emoji — nothing else. Skin
 *  tones, ZWJ chains and variation selectors ride along as part of their
 *  pictograph, so a family emoji or a waving hand still counts as one emoji;
 *  a caption or a long alphabet doesn't, and a 41st character is always
 *  considered text. */
internal fun bigEmoji(text: String): Boolean {
  val t = text.trim()
  // Length counts UTF-16 units, so each surrogate-pair emoji uses two of the 40.
  if (t.isEmpty() || t.length > 40) return false
  var units = 0
  var i = 0
  while (i < t.length) {
    val c = t.codePointAt(i)
    i += Character.charCount(c)
    when {
      c == 0x200D -> {} // ZWJ keeps the current pictograph going
      c == 0xFE0F -> {} // variation selector-16
      c == 0x20E3 -> {} // combining enclosing keycap
      c in 0x1F3FB..0x1F3FF -> {} // skin tone rides with its base
      c in 0xE0020..0xE007F -> {} // tag characters (subdivision flags)
      c == 0x20 -> {} // spaces between emoji are ignored
      c in 0x1F000..0x1FAFF || c in 0x2600..0x27BF || c in 0x2B00..0x2BFF ||
        c in 0x2300..0x23FF || c == 0xA9 || c == 0xAE || c in 0x2190..0x21FF -> {
        // A fresh pictograph unless the previous unit joined it with ZWJ.
        val start = i - Character.charCount(c)
        // A pictograph right after a ZWJ joins the current unit: man, ZWJ, woman counts as 1.
        if (start == 0 || t.codePointBefore(start) != 0x200D) units++
      }
      else -> return false
    }
  }
  // Four pictographs, or only modifiers and spaces (0 units), count as text.
  return units in 1..3
}

/** The text a chat-list preview line shows for a message of the given kind,
 *  with the caption appended when there is one. */
internal fun preview(body: String, kind: String): String = when {
  // Voice previews never show the body.
  kind == "voice" -> tr("Голосовое сообщение")
  kind == "video" && body.isBlank() -> tr("Видео")
  kind == "video" -> trf("Видео, %s", body)
  kind == "file" && body.isBlank() -> tr("Файл")
  kind == "file" -> trf("Файл, %s", body)
  kind == "photo" && body.isBlank() -> tr("Фото")
  kind == "photo" -> trf("Фото, %s", body)
  else -> body
}

/** Drop this account's stake from a synced reaction list and put it back at [emoji]
 *  (empty → not reacted). Other people's chips are untouched. */
internal fun withMine(list: List<ReactionView>, emoji: String): List<ReactionView> {
  val out = list.mapNotNull { r ->
    when {
      !r.mine -> r
      // A shared chip loses one from its count; a chip held only by this account (count 1) is
      // dropped.
      r.count > 1 -> r.copy(count = r.count - 1, mine = false)
      else -> null
    }
  }.toMutableList()
  if (emoji.isNotEmpty()) {
    val i = out.indexOfFirst { it.emoji == emoji }
    // Switching from ❤ (3, mine) to 👍 (2) gives ❤ 2 and 👍 3 mine.
    if (i >= 0) out[i] = out[i].copy(count = out[i].count + 1, mine = true)
    else out.add(ReactionView(emoji, 1, mine = true))
  }
  return out
}
