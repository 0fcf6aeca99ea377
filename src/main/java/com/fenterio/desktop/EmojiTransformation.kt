/*
 * Styles emoji runs in displayed text without changing any characters, so original and shown
 * offsets stay identical.
 */
package com.fenterio.desktop

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Applies [emojiStyle] to every emoji run in the text. Offsets are left
 * unchanged.
 */
object EmojiTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val ranges = emojiRanges(text.text)
        if (ranges.isEmpty()) return TransformedText(text, OffsetMapping.Identity)
        val styled = AnnotatedString.Builder(text).apply {
            // Each range's last is inclusive while addStyle's end is exclusive, so 3..4 styles
            // indices 3 and 4 with end 5.
            ranges.forEach { addStyle(emojiStyle, it.first, it.last + 1) }
        }.toAnnotatedString()
        return TransformedText(styled, OffsetMapping.Identity)
    }
}
