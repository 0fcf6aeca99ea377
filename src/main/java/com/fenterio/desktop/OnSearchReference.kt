package com.fenterio.desktop

class OnSearchReference(private val receiver: ChatController) : (String) -> Unit {
    /** The search text passes through unchanged. */
    override fun invoke(q: String) {
        receiver.onSearch(q)
    }
}
