package com.fenterio.desktop

/** Where the "start a chat" search landed: the contact's [nick] and the other party's display name [title]. */
internal data class Pick(val nick: String, val title: String)
