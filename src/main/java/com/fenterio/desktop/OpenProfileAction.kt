package com.fenterio.desktop

/**
 * A Function0, so it works wherever a () -> Unit click handler is expected.
 */
internal class OpenProfileAction(
  public val onOpenProfile: (String) -> Unit,
  public val friend: FriendView,
) : Function0<Unit> {
  public override fun invoke(): Unit {
    onOpenProfile(friend.nick)
  }
}
