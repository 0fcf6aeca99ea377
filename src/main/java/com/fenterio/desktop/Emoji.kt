package com.fenterio.desktop

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.platform.Font

/** Bundled colour emoji font, applied to emoji runs in text. */
val EmojiFamily = FontFamily(Font("fonts/NotoColorEmoji.ttf"))

internal val emojiStyle = SpanStyle(fontFamily = EmojiFamily)

/** Codepoints outside the main emoji blocks that show as emoji by default
 *  (Emoji_Presentation=Yes), plus the zodiac signs. */
private val emojiDefault = setOf(
    0x231A, 0x231B, 0x23E9, 0x23EA, 0x23EB, 0x23EC, 0x23F0, 0x23F3,
    0x25FD, 0x25FE, 0x2614, 0x2615, 0x267F, 0x2693, 0x26A1, 0x26AA,
    0x26AB, 0x26BD, 0x26BE, 0x26C4, 0x26C5, 0x26CE, 0x26D4, 0x26EA,
    0x26F2, 0x26F3, 0x26F5, 0x26FA, 0x26FD, 0x2705, 0x270A, 0x270B,
    0x2728, 0x274C, 0x274E, 0x2753, 0x2754, 0x2755, 0x2757, 0x2795,
    0x2796, 0x2797, 0x27B0, 0x27BF, 0x2B1B, 0x2B1C, 0x2B50, 0x2B55,
) + (0x2648..0x2653).toSet()

/** Codepoints that attach to the preceding emoji: VS16, keycap, skin tones, tags. */
private fun joiner(cp: Int) =
    cp == 0xFE0F || cp == 0x20E3 || cp in 0x1F3FB..0x1F3FF || cp in 0xE0020..0xE007F

/**
 * Returns UTF-16 index ranges (last inclusive) of emoji runs: a starting codepoint plus attached
 * joiners, ZWJ sequences and flag pairs.
 */
fun emojiRanges(text: String): List<IntRange> {
    val out = ArrayList<IntRange>()
    var i = 0
    while (i < text.length) {
        val cp = text.codePointAt(i)
        val n = Character.charCount(cp)
        val next = if (i + n < text.length) text.codePointAt(i + n) else -1
        val starts =
            (cp in 0x1F000..0x1FAFF || cp in emojiDefault ||
                // A text symbol followed by VS16 asks for emoji presentation.
                (next == 0xFE0F && (cp in 0x2000..0x2BFF || cp == 0xA9 || cp == 0xAE || cp in 0x3030..0x3299))) ||
                // Keycap bases count only when followed by U+20E3, directly or after VS16.
                ((cp in 0x30..0x39 || cp == 0x23 || cp == 0x2A) &&
                    (next == 0x20E3 || (next == 0xFE0F && text.getOrNull(i + 2) == '\u20E3')))
            // Steps by code point, so surrogate pairs are never split.
            if (!starts) { i += n; continue }
            var end = i + n
            while (end < text.length) {
                val c = text.codePointAt(end)
                when {
                    joiner(c) -> end += Character.charCount(c)
                    // A ZWJ pulls the next codepoint into the run; a ZWJ at the very end of the
                    // text is left outside it.
                    c == 0x200D && end + 1 < text.length -> {
                        end += 1 + Character.charCount(text.codePointAt(end + 1))
                    }
                    // A flag is a pair of regional indicators.
                    cp in 0x1F1E6..0x1F1FF && c in 0x1F1E6..0x1F1FF && end == i + n -> {
                        end += Character.charCount(c)
                    }
                    else -> break
                }
            }
            out.add(i until end)
            i = end
        }
    return out
}

/** The text with its emoji runs styled in the emoji font. */
fun emojified(text: String): AnnotatedString {
    val r = emojiRanges(text)
    if (r.isEmpty()) return AnnotatedString(text)
    return buildAnnotatedString {
        append(text)
        // addStyle's end is exclusive, hence last + 1.
        r.forEach { addStyle(emojiStyle, it.first, it.last + 1) }
    }
}

/** Styles the emoji runs of [text] inside this builder, shifted by [offset]. */
fun AnnotatedString.Builder.markEmoji(text: String, offset: Int = 0) {
    // offset is where text begins within this builder.
    emojiRanges(text).forEach {
        addStyle(emojiStyle, offset + it.first, offset + it.last + 1)
    }
}
