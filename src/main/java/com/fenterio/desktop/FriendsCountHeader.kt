/*
 * Shows the friends header, adding the count only when the list is non-empty.
 */
package com.fenterio.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
fun LazyItemScope.FriendsCountHeader(state: State<FriendsView>) {
  Header(
    if (state.value.friends.isEmpty()) tr("Друзья") else trf("Друзья  %s", state.value.friends.size),
  )
}
