package com.fenterio.desktop

import androidx.compose.ui.graphics.Color

/** The app palette: gold accents on dark surfaces. */
internal class Palette(
    val black:      Color,
    val surface:    Color,
    val surfaceHi:  Color,
    val divider:    Color,
    val gold:       Color,
    val goldBright: Color,
    val goldDeep:   Color,
    val onGold:     Color,   // text sitting on gold
    val text:       Color,
    val textDim:    Color,
    val textFaint:  Color,
    val danger:     Color,
    val online:     Color,
    val fail:       Color,
    /** Message bubble fill. */
    val bubble: Color = Color(0xFF1E1E1E),
    /** Edge color; transparent by default. */
    val edge: Color = Color(0x00000000),
)
