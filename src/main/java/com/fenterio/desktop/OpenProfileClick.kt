/*
 * Holds a friend, and invoking it calls onOpenProfile with that nick.
 */
package com.fenterio.desktop

internal class OpenProfileClick(
  val onOpenProfile: (String) -> Unit,
  val friend: FriendView,
) : Function0<Unit> {
  override fun invoke() {
    onOpenProfile(friend.nick)
  }
}
