/*
 * Renders the two controls for a pending friend request. A gold rounded text button sends an
 * "accept" action, and a dimmed close icon sends a "remove" action, both for the friend's nick.
 * Each click launches Friends.act in the caller's coroutine scope, so the suspend call runs in
 * that scope and not in composition.
 */
package com.fenterio.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Emits both controls with no container of its own, so the calling layout decides how they are
 * arranged.
 */
@Composable
fun FriendActions(scope: CoroutineScope, friend: FriendView) {
  // The click lambda is remembered with scope and friend as keys, so it is rebuilt only when one
  // of them changes. clip comes before background and clickable, so the fill and the ripple follow
  // the rounded shape, and the trailing padding sits inside the click area.
  Text(
    text = tr("Принять"),
    modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(MeowGold).clickable(
        onClick = remember(scope, friend) {
          { scope.launch { Friends.act("accept", friend.nick) } }
        }).padding(
        horizontal = 12.dp,
        vertical = 5.dp,
      ),
    color = MeowOnGold,
    fontSize = 13.sp,
    fontWeight = FontWeight.SemiBold,
  )
  // The start padding sits outside the click target. The 6.dp padding after clickable widens the
  // circular hit area around the 18.dp icon to 30.dp.
  Icon(
    imageVector = Icons.Filled.Close,
    contentDescription = tr("Отклонить"),
    tint = MeowTextDim,
    modifier = Modifier.padding(start = 4.dp).clip(CircleShape).clickable(
        onClick = remember(scope, friend) {
          { scope.launch { Friends.act("remove", friend.nick) } }
        }).padding(6.dp).size(18.dp),
  )
}
