/*
 * Renders a small rounded text button that, on click, asks Friends to remove the given friend by
 * nick, running the request in the supplied coroutine scope.
 */
package com.fenterio.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FriendCancelButton(private val scope: CoroutineScope, private val friend: FriendView) {
@Composable
internal operator fun invoke() {
            // Padding follows clickable, so the padded area also receives clicks.
            Text(
                tr("Отменить"), color = MeowTextDim, fontSize = 13.sp,
                modifier = Modifier.clip(RoundedCornerShape(14.dp))
                    .clickable {
                        // Launched so the click returns at once; the returned value is discarded.
                        scope.launch { Friends.act("remove", friend.nick) }
                    }
                    .padding(horizontal = 10.dp, vertical = 5.dp)
            )
        
}
}
