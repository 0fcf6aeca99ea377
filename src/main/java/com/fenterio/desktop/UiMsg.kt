package com.fenterio.desktop

import androidx.compose.runtime.Immutable

/**
 * Immutable lets Compose skip recomposing a message that compares equal, so lists passed in must
 * not be changed afterwards. The key defaults to id unless another value is passed.
 */
@Immutable
data class UiMsg(
    val id: Long, val body: String, val mine: Boolean, val timestamp: Long,
    val read: Boolean = false, val pending: Boolean = false, val failed: Boolean = false,
    val edited: Boolean = false, val pinned: Boolean = false,
    val kind: String = "", val media: String = "", val w: Int = 0, val h: Int = 0,
    val forward: String = "", val reply: ReplyView? = null,
    val reactions: List<ReactionView> = emptyList(), val local: String = "", val sentAs: Long = 0,
    val key: Long = id, val name: String = "", val from: String = "", val fromTitle: String = "", val dur: Int = 0,
    val size: Long = 0, val progress: Float = -1f,
    val expired: Boolean = false,
    val forwardNick: String = "",
    val post: Boolean = false, val views: Int = 0, val thread: Long = 0, val comments: Int = 0,
    /** Чьё сообщение; по умолчанию совпадает с mine. */
    val own: Boolean = mine,
    /** Упоминания в тексте сообщения. */
    val mentions: List<String> = emptyList(),
    /** Я упомянут в этом сообщении. */
    val mentioned: Boolean = false,
    /** Интерактивные кнопки сообщения, по строкам; без них пусто. */
    val actions: List<List<String>> = emptyList(),
    /** Мой пост в канале, показанный от имени канала. */
    val asChannel: Boolean = false,
) {
    /**
     * These flags compare kind exactly, so at most one is true; an empty or unknown kind sets none
     * of them.
     */
    val photo get() = kind == "photo"
    val voice get() = kind == "voice"
    val file get() = kind == "file"
    val video get() = kind == "video"
    val service get() = kind == "service"
    // Для файла без size число байтов берётся из w.
    val bytes get() = if (size > 0) size else if (file) w.toLong() else 0L
}
