/*
 * Holds a friend, and invoking it calls onWrite with that nick.
 */
package com.fenterio.desktop

internal class WriteAction(
  val onWrite: (String) -> Unit,
  val friend: FriendView,
) : Function0<Unit> {
  override fun invoke() {
    onWrite(friend.nick)
  }
}
