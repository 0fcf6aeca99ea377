package com.fenterio.desktop

/** How the panes are arranged: single column or not, whether the profile
 *  is shown inline, and the width of the list pane. */
data class PaneLayout(
    val single: Boolean,
    val inlineProfile: Boolean,
    val listWidth: Int,
)
