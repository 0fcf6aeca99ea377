package com.fenterio.desktop

/**
 * Sends only the nick captured at construction, not later friend state.
 */
internal class OpenProfileAction(private val onOpenProfile: (String) -> Unit, private val f: FriendView) : () -> Unit {
override fun invoke() {
    onOpenProfile(f.nick)
}
}
