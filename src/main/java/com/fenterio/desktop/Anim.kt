package com.fenterio.desktop

import androidx.compose.ui.graphics.ImageBitmap

// Decoded frames of an animated avatar, with the display time of each frame in milliseconds.
class Anim(val frames: List<ImageBitmap>, val delays: List<Int>)
