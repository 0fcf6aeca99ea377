package com.fenterio.desktop

// A clickable span [start, end) of a message body and the target it opens.
data class MessageLink(val start: Int, val end: Int, val target: String)
