package com.fenterio.desktop

/**
 * Fallback slash-commands for recognized system peers (@fenterio, @console, @help) when the
 * server sends none for them.
 */
fun botCommands(peer: String, fromServer: List<Pair<String, String>>): List<Pair<String, String>> {
    // A non-empty server list always wins, even for recognized peers; the built-in lists apply
    // only when the server sends none.
    if (fromServer.isNotEmpty()) return fromServer
    // "@Help " and "help" both match; unrecognized peers get an empty list.
    return when (peer.trim().removePrefix("@").lowercase()) {
        "help" -> listOf("Создать заявку" to "support:new", "Перейти к заявке" to "/ticket")
        "fenterio" -> listOf("Онлайн" to "/online", "Сервер" to "/ip", "Скачать" to "/app", "Моя ссылка" to "/me")
        "console" -> listOf("Репорты" to "/reports", "Онлайн" to "/online", "Помощь" to "/help")
        else -> emptyList()
    }
}

/**
 * Translated label for a bot command button. Ticket labels carry a number, so in English they
 * are rebuilt from the pattern when no direct translation exists.
 */
fun botCommandLabel(label: String, command: String): String {
    val direct = tr(label)
    if (Lang.en && direct == label) {
        val ticket = Regex("^(Перейти к заявке|Заявка)\\s*#([0-9]+)$").matchEntire(label)
        // For example, "Заявка #12" with command "open:12" becomes "Ticket #12" in English.
        return if (ticket != null && (command.startsWith("open:") || command == "/ticket"))
            (if (ticket.groupValues[1] == "Заявка") "Ticket #" else "Open ticket #") + ticket.groupValues[2]
        else label
    }
    return direct
}
