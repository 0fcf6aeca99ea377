package com.fenterio.desktop

import kotlinx.coroutines.flow.FlowCollector

// Loads older messages once the last visible index comes within 8 items of the end.
class LoadOlderCollector(private val reversed: List<UiMsg>, private val chat: ChatController) :
    FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With 50 items, index 42 or higher triggers; with 8 or fewer items, any non-negative
        // index does.
        if (value >= reversed.size - 8) chat.loadOlder()
    }
}
