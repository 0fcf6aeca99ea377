package com.fenterio.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * Renders nothing for friends without the app, so no empty click target takes space in the row.
 */
internal class FriendChatIcon(private val friend: FriendView, private val onWrite: (String) -> Unit) {
@Composable
internal operator fun invoke() {
                // Only friends using the app can be messaged
                if (friend.app) {
                    // remember keyed on onWrite and friend reuses one click handler across
                    // recompositions until either changes.
                    Icon(Icons.AutoMirrored.Filled.Chat, tr("Написать"), tint = MeowGold,
                        modifier = Modifier.clip(CircleShape).clickable(onClick = remember(onWrite, friend) { WriteAction(onWrite, friend) }).padding(7.dp).size(19.dp)
                    )
                }
            
}
}
