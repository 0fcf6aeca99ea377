package com.fenterio.desktop

internal class WriteAction(
  public val onWrite: (String) -> Unit,
  public val friend: FriendView,
) : Function0<Unit> {
  /**
   * Passes only friend.nick, so onWrite identifies the recipient by nick.
   */
  public override fun invoke(): Unit {
    onWrite(friend.nick)
  }
}
