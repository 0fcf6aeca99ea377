/*
 * Suspends while animating the list scroll to its first item, index 0.
 */
package com.fenterio.desktop

import androidx.compose.foundation.lazy.LazyListState

class ScrollToBottomAction(private val listState: LazyListState) {
    suspend operator fun invoke() {
        listState.animateScrollToItem(0)
    }
}
