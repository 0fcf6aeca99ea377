package com.fenterio.desktop

import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.round

/** Плашка с числом: высота 20.dp, ширина = max(высоты, число + 12.dp). Число центрируется по
 *  горизонтали, его baseline ставится на середину высоты плюс 0.36 от 11.sp. */
internal val UnreadBadgePolicy = MeasurePolicy { measurables, _ ->
    val num = measurables.first().measure(Constraints())
    val h = 20.dp.roundToPx()
    // The width never drops below the height, so short counts stay round. At density 1, a
    // 30px-wide number gives 42px.
    val size = h.coerceAtLeast(num.width + 12.dp.roundToPx())
    val baseline = h / 2f + 11.sp.toPx() * 0.36f
    // Shift that puts the number's first baseline on the target line, rounded to whole pixels.
    val ty = round(baseline - num[FirstBaseline]).toInt()
    layout(size, h) { num.place((size - num.width) / 2, ty) }
}
