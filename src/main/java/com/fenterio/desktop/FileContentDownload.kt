/*
 * Shows a file attachment as a rounded chip and downloads its media whenever the message's media
 * changes. The launched effect feeds progress fractions into the caller's loading state, then
 * stores the resulting file (or null) in saved, derives failed from it, and sets loading to -1.
 * The layout reads those three states: a non-negative loading shows a byte counter and a progress
 * bar, and -1 shows a status label chosen from failed and saved.
 */
package com.fenterio.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

@Composable
internal fun FileContent(
    m: UiMsg,
    loading: MutableFloatState,
    saved: MutableState<File?>,
    failed: MutableState<Boolean>
) {
    // Keyed on m.media, so new media cancels the running effect and starts a fresh download, while
    // recompositions with the same media leave it alone.
    LaunchedEffect(m.media) {
        saved.value = download(m) { p -> loading.floatValue = p }
        // A null result from download counts as failure, so failed and saved are never both set by
        // this effect.
        failed.value = saved.value == null
        // The -1 is set last, after saved and failed, so the switch to the status label shows the
        // final outcome rather than a half-updated one.
        loading.floatValue = -1f
    }
    Box(
        Modifier.clip(CircleShape).background(MeowSurfaceHi).border(1.dp, MeowDivider, CircleShape)
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("📎", fontSize = 18.sp)
            Spacer(Modifier.width(8.dp))
            Column {
                Text(
                    m.name,
                    color = MeowTextDim,
                    maxLines = 1,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis
                )
                // Any value of zero or above means a download is in progress, and -1 is the idle
                // value.
                if (loading.floatValue >= 0) {
                    // The expression reduces to size times progress, so a 2000-byte file at
                    // progress 0.5 shows about 1000 bytes of 2000.
                    Text(
                        "${sizeText((m.size / 10f * (loading.floatValue * 10f)).toLong())} / ${sizeText(m.size)}",
                        color = MeowTextDim,
                        fontSize = 10.sp
                    )
                    // The fill is clamped to 0..1, so progress values outside that range cannot
                    // draw past the 160dp track.
                    Box(Modifier.width(160.dp).height(3.dp).background(MeowDivider)) {
                        Box(
                            Modifier.fillMaxWidth(loading.floatValue.coerceIn(0f, 1f))
                                .fillMaxHeight().background(MeowGold)
                        )
                    }
                } else {
                    Text(
                        when {
                            // Failure is checked first, so the error label wins over a saved file.
                            failed.value -> "ошибка"
                            saved.value != null -> "tap → открыть"
                            else -> tr("download")
                        }, color = when {
                            failed.value -> MeowDanger
                            saved.value != null -> MeowGold
                            else -> MeowTextDim
                        }, fontSize = 10.sp
                    )
                }
            }
        }
    }
}
