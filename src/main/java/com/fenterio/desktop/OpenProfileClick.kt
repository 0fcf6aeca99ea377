package com.fenterio.desktop

internal class OpenProfileClick(
  public val onOpenProfile: (String) -> Unit,
  public val friend: FriendView,
) : Function0<Unit> {
  /**
   * Passes only friend.nick, so onOpenProfile identifies the profile by nick.
   */
  public override fun invoke(): Unit {
    onOpenProfile(friend.nick)
  }
}
