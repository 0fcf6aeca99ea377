package com.fenterio.stub

// The system peers @fenterio, @console and @help, and support tickets ("t-<number>" chats between
// the one who opened them and the staff of the settings file).

internal val BOTS = listOf("@fenterio" to "FenteRio", "@console" to "Консоль", "@help" to "Техподдержка")

private fun commands(bot: String) = when (bot) {
    "@fenterio" -> listOf("Онлайн" to "/online", "Сервер" to "/ip", "Скачать" to "/app", "Моя ссылка" to "/me")
    "@console" -> listOf("Репорты" to "/reports", "Онлайн" to "/online", "Помощь" to "/help")
    "@help" -> listOf("Создать заявку" to "support:new")
    else -> emptyList()
}

private fun Stub.openTicketOf(me: User) = chats.values.lastOrNull { it.kind == Kind.TICKET && it.owner == me.key && !it.closed }

/** The chips under a chat: a bot's commands, or closing an open ticket. */
internal fun Stub.buttons(c: Chat, me: User): List<Pair<String, String>> = when (c.kind) {
    Kind.DIRECT -> users[other(c, me)]?.takeIf { it.bot }?.let { b ->
        commands(b.key) + (if (b.key == "@help") openTicketOf(me)?.let { listOf("Перейти к заявке #${it.ticket}" to "/ticket") }.orEmpty() else emptyList())
    }.orEmpty()
    Kind.TICKET -> if (c.closed) emptyList() else listOf("Закрыть заявку" to "/close")
    else -> emptyList()
}

private fun Stub.onlineText(): String {
    val on = users.values.filter { online(it) }.sortedBy { it.key }
    return "В сети: ${on.size}" + if (on.isEmpty()) "" else "\n" + on.joinToString(", ") { it.title }
}

private fun ticketButton(t: Chat, label: String = "Заявка") = listOf("$label #${t.ticket}", "open:${t.ticket}")

/** The answer to a ticket's "open:N" button: its state and its chat, for its owner or staff. */
private fun Stub.ticketState(me: User, cmd: String) = chats["t-" + cmd.removePrefix("open:")]?.takeIf { it.owner == me.key || staff(me) }
    ?.let { "Заявка #${it.ticket} " + (if (it.closed) "закрыта" else "открыта") + ": t-${it.ticket}" }
    ?: "Такой заявки нет."

/** A bot's answer to what [me] wrote, computed from the server's own state. */
internal fun Stub.botAnswer(c: Chat, me: User, bot: User, text: String) {
    var actions = emptyList<List<String>>()
    val cmd = text.lowercase()
    val reply = when (bot.key) {
        "@fenterio" -> when (cmd) {
            "/online" -> onlineText()
            "/ip" -> "Сервер: ${settings.gameServer}"
            "/app" -> if (settings.appUrl.isEmpty()) "Ссылка на приложение не задана" else "Скачать: ${settings.appUrl}"
            "/me" -> "fenterio://u/${me.nick}"
            else -> "Команды: " + commands(bot.key).joinToString(", ") { it.second }
        }
        "@console" -> when {
            !staff(me) -> "Консоль доступна только персоналу."
            cmd == "/reports" -> {
                val open = chats.values.filter { it.kind == Kind.TICKET && !it.closed }
                actions = open.map { ticketButton(it) }
                "Открытых заявок: ${open.size}" + open.joinToString("") { "\n#${it.ticket} — ${titleOf(it.owner)}" +
                    if (it.assignee.isEmpty()) "" else " (${titleOf(it.assignee)})" }
            }
            cmd == "/online" -> onlineText() + "\nВ игре: ${settings.inGameCount()}"
            cmd.startsWith("open:") -> ticketState(me, cmd)
            else -> "Команды: /reports — открытые заявки, /online — кто в сети, /help — эта справка"
        }
        else -> when {
            cmd == "support:new" -> openTicket(me).let { actions = listOf(ticketButton(it, "Перейти к заявке")); "Заявка #${it.ticket} открыта." }
            cmd == "/ticket" -> openTicketOf(me)?.let { actions = listOf(ticketButton(it, "Перейти к заявке")); "Заявка #${it.ticket} открыта." }
                ?: "Открытых заявок нет.".also { actions = listOf(listOf("Создать заявку", "support:new")) }
            cmd.startsWith("open:") -> ticketState(me, cmd)
            else -> "Чтобы написать помощникам, создайте заявку.".also { actions = listOf(listOf("Создать заявку", "support:new")) }
        }
    }
    val a = actions
    add(c, bot.key, reply) { this.actions = a }
}

internal fun Stub.openTicket(me: User): Chat {
    val n = nextTicket++
    val c = Chat("t-$n", Kind.TICKET).apply { owner = me.key; title = "Заявка #$n"; ticket = n }
    chats[c.id] = c
    service(c, "@help", "Заявка #$n открыта. Опишите вопрос — помощник ответит здесь.")
    return c
}

/** "/close" from either side closes a ticket; the first staff answer (or "/claim") takes it. */
internal fun Stub.ticketTurn(c: Chat, me: User, m: Msg) {
    val text = m.body.trim().lowercase()
    if (text == "/close" && (c.owner == me.key || staff(me))) {
        c.closed = true
        service(c, "@help", "Заявка закрыта. Переписка сохранена")
    } else if (staff(me) && c.owner != me.key && (c.assignee.isEmpty() || text == "/claim")) {
        c.assignee = me.key
        service(c, "@help", "${me.title} отвечает на заявку")
    }
}
