package com.fenterio.desktop

import androidx.compose.ui.geometry.Rect

/** Everything a bubble needs on top of the message itself. */
class BubbleEnv(
    val peerTitle: String,
    val textSize: Float,
    val selecting: Boolean,
    val search: String,
    val onReply: (UiMsg) -> Unit,
    val onMenu: (UiMsg, Rect) -> Unit,
    val onToggle: (UiMsg) -> Unit,
    val onReact: (UiMsg, String) -> Unit,
    val onQuote: (Long) -> Unit,
    val onPhoto: (UiMsg) -> Unit,
    val onRetry: (UiMsg) -> Unit,
    val onLink: (String) -> Unit,
    val group: Boolean = false,
    val canReply: Boolean = true,
    val onComments: (UiMsg) -> Unit = {},
) {
    /** A copy with selection off and every callback a no-op. */
    fun quiet() = BubbleEnv(peerTitle, textSize, false, search, {}, { _, _ -> }, {}, { _, _ -> }, {}, {}, {}, {}, group, canReply)
}
