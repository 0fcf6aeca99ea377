/*
 * Shows a video attachment and downloads its media when the message's media changes, opening it in
 * VideoView once the file arrives. Progress from download goes into the caller's loading state,
 * which switches the box between a spinner with a byte counter and a play placeholder with the
 * file name. After the download, loading is set to -1 whether or not a file came back, so a failed
 * download falls back to the placeholder without a separate error state.
 */
package com.fenterio.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun VideoContent(m: UiMsg, loading: MutableFloatState, who: String) {
    LaunchedEffect(m.media) {
        val f = download(m) { p -> loading.floatValue = p }
        // The viewer title is the translated "Вы" for the user's own messages, else the sender
        // title, or who when that title is empty.
        if (f != null) VideoView.open(f, m, if (m.mine) tr("Вы") else m.fromTitle.ifEmpty { who })
        // Reset even on failure, since a null file opens nothing and the placeholder must return.
        loading.floatValue = -1f
    }
    Box(
        Modifier.widthIn(max = 380.dp).heightIn(min = 100.dp).clip(RoundedCornerShape(14.dp))
            .background(MeowSurfaceHi).border(1.dp, MeowDivider, RoundedCornerShape(12.dp))
    ) {
        if (loading.floatValue >= 0) {
            Row(Modifier.align(Alignment.Center), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(
                    Modifier.size(18.dp),
                    MeowGold,
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.width(8.dp))
                // Same estimate as the file chip: size times progress, e.g. 0.25 of 4000 bytes
                // shows about 1000.
                Text(
                    "${sizeText((m.size / 10f * (loading.floatValue * 10f)).toLong())} / ${
                        sizeText(m.size)
                    }", color = MeowTextDim, fontSize = 12.sp
                )
            }
        } else {
            Box(
                Modifier.size(46.dp).clip(CircleShape).background(MeowGold.copy(0.3f))
                    .border(2.dp, MeowGold, CircleShape).align(Alignment.Center)
            ) {
                Text("▶", fontSize = 18.sp, color = MeowText, modifier = Modifier.align(Alignment.Center))
            }
            Row(
                Modifier.align(Alignment.BottomCenter).padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("🎬", fontSize = 11.sp)
                Spacer(Modifier.width(4.dp))
                Text(m.name, color = MeowTextDim, fontSize = 11.sp, maxLines = 1)
            }
        }
    }
}
