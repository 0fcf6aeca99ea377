/*
 * Appends the text to an annotated string builder, then calls markEmoji on it and attaches a URL
 * link for each range that messageLinks finds, passing names along. The result is shown in a
 * single Text.
 */
package com.fenterio.desktop

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Renders message text with emoji marked and links annotated in the text color, without underline.
 */
@Composable
fun RichBody(
    text: String,
    color: Color = MeowText,
    fontSize: TextUnit = 15.sp,
    textAlign: TextAlign = TextAlign.Unspecified,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    names: List<String> = emptyList(),
    onTextLayout: (TextLayoutResult) -> Unit = {},
) {
    // Only text, color and names are keys. Font size, alignment and line limits go straight to
    // Text, so changing them does not rebuild the spans.
    val annotated = remember(text, color, names) {
        buildAnnotatedString {
            // The link start and end offsets index into text, so the builder must hold exactly
            // text before addLink runs.
            append(text)
            markEmoji(text)
            val linkStyle = TextLinkStyles(
                style = SpanStyle(color = color, textDecoration = TextDecoration.None),
            )
            messageLinks(text, names).forEach { link ->
                val url =
                    if (link.target.startsWith("fenterio://") || link.target.startsWith("http", ignoreCase = true)) {
                        link.target
                    } else {
                        // Targets without a scheme get https.
                        "https://${link.target}"
                    }
                addLink(LinkAnnotation.Url(url, linkStyle), link.start, link.end)
            }
        }
    }
    Text(
        text = annotated,
        color = color,
        fontSize = fontSize,
        textAlign = textAlign,
        modifier = modifier,
        overflow = overflow,
        maxLines = maxLines,
        onTextLayout = onTextLayout,
    )
}
