/*
 * Requests a support ticket, then opens its chat or shows a failure toast.
 */
package com.fenterio.desktop

import androidx.compose.runtime.MutableState

class CreateTicketAction(
    private val onOpenChat: (String) -> Unit,
    private val creatingTicket: MutableState<Boolean>,
    private val toast: MutableState<String?>
) {
    suspend operator fun invoke() {
        val ticket = Net.createSupportTicket()
        // Cleared before branching, so both outcomes end the creating state.
        creatingTicket.value = false
        if (!ticket.isNullOrBlank()) onOpenChat(ticket)
        else toast.value = tr("Не удалось создать заявку")
    }
}
