package com.fenterio.desktop

private val webLink = Regex(
    "(?<![\\w@])(?:https?://[^\\s<>]+|www\\.[^\\s<>]+|(?:[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,24}(?::[0-9]{1,5})?(?:/[^\\s<>]*)?)", RegexOption.IGNORE_CASE
)
private val shortMention = Regex("(?<![\\w@/])@[A-Za-z0-9_]{1,32}")

fun messageLinks(body: String, names: List<String> = emptyList()): List<MessageLink> {
    val found = buildList {
        for (m in webLink.findAll(body)) {
            // Trim sentence punctuation — but keep close-parens that an opening one inside
            // this same bit already owns (wikipedia.org/wiki/Foo_(bar)).
            var bit = m.value.trimEnd('.', ',', '!', '?', ';', ':', '"', '\'')
            // For "a.org/f_(b))", there are 2 ')' and 1 '(', so one is dropped and "a.org/f_(b)"
            // remains.
            while (bit.endsWith(")") && bit.count { it == ')' } > bit.count { it == '(' }) bit = bit.dropLast(1)
            if (bit.isNotEmpty()) add(MessageLink(m.range.first, m.range.first + bit.length, bit))
        }
        // `isLetterOrDigit`, not `isLetter`: "20@someone" must not read as a mention
        // of someone.
        names.distinctBy { it.lowercase() }.sortedByDescending { it.length }.forEach { name ->
            val tok = "@$name"
            var i = body.indexOf(tok, ignoreCase = true)
            while (i >= 0) {
                val end = i + tok.length
                if ((i == 0 || !body[i - 1].isLetterOrDigit() && body[i - 1] !in "_@/") &&
                    (end == body.length || !body[end].isLetterOrDigit() && body[end] != '_')) {
                    add(MessageLink(i, end, "fenterio://u/$name"))
                }
                i = body.indexOf(tok, i + 1, ignoreCase = true)
            }
        }
        // A reference we have no name for at hand: still looks like one, still opens the card.
        for (m in shortMention.findAll(body)) add(MessageLink(m.range.first, m.range.last + 1, "fenterio://u/${m.value.drop(1)}"))
    }.sortedWith(compareBy(MessageLink::start).thenByDescending(MessageLink::end))
    // Overlapping spans cannot both be annotated over the same text; the earliest, longest one wins.
    var cut = 0
    // Sorting by start, then longest end, means a duplicate or nested span is dropped. For
    // example, a known name and the short mention at the same @ keep only the first.
    return found.filter {
        if (it.start < cut) {
            false
        } else {
            cut = it.end
            true
        }
    }
}

// The `@name` being typed at the cursor: the position of its `@` and the text after it, or null
// when the cursor is not inside a mention.
fun mentionQuery(text: String, cursor: Int): Pair<Int, String>? {
    if (cursor !in 0..text.length || cursor == 0) return null
    val at = text.lastIndexOf('@', cursor - 1).takeIf { it >= 0 } ?: return null
    if (at > 0 && (text[at - 1].isLetterOrDigit() || text[at - 1] in "_@/")) return null
    val query = text.substring(at + 1, cursor)
    // The limit of 32 matches shortMention, and spaces are allowed in the query.
    if (query.length > 32 || '\n' in query || '\r' in query) return null
    return at to query
}

// Replaces the mention being typed with `@name`, consuming the rest of the word under the cursor,
// and adds a space unless whitespace already follows. Returns the new text and cursor position.
fun completeMention(text: String, cursor: Int, name: String): Pair<String, Int> {
    val (at, _) = mentionQuery(text, cursor) ?: return text to cursor
    var end = cursor
    // With "@an|na hi" and the cursor at 3, end becomes 5, so "na" is replaced.
    while (end < text.length && (text[end].isLetterOrDigit() || text[end] == '_')) end++
    val tail = text.substring(end)
    val head = tail.firstOrNull()
    // With "hi @an", cursor 6 and name anna, the result is "hi @anna " with the cursor at 9.
    val filled = "@" + name + (if (head != null && head.isWhitespace()) "" else " ")
    return (text.substring(0, at) + filled + tail) to (at + filled.length)
}
