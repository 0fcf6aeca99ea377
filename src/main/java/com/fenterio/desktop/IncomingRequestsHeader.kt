/*
 * Shows the requests header, always adding the incoming count, even zero.
 */
package com.fenterio.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
fun LazyItemScope.IncomingRequestsHeader(state: State<FriendsView>) {
  Header(trf("Заявки  %s", state.value.incoming.size))
}
