package com.fenterio.desktop

// Player key + progress + paused state.
data class Playing(val key: String, val progress: Float, val paused: Boolean)
