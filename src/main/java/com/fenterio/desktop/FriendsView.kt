/*
 * Groups friends, incoming and outgoing FriendView lists for serialization; any missing list
 * decodes as empty.
 */
package com.fenterio.desktop

import kotlinx.serialization.Serializable

@Serializable
data class FriendsView(
    val friends: List<FriendView> = emptyList(),
    val incoming: List<FriendView> = emptyList(),
    val outgoing: List<FriendView> = emptyList(),
)
