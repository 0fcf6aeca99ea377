package com.fenterio.desktop

import androidx.compose.ui.graphics.vector.ImageVector

// One row of a context menu: a label, a vector icon and the action.
class MenuAction(
    val label: String,
    val icon: ImageVector,
    val danger: Boolean = false,
    val run: () -> Unit,
)
