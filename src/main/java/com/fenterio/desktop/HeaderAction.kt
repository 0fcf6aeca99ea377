package com.fenterio.desktop

import androidx.compose.ui.graphics.vector.ImageVector

/** An icon action shown in the header. */
class HeaderAction(val label: String, val icon: ImageVector, val onClick: () -> Unit)
