package com.fenterio.desktop

/**
 * UI state for the one active call.
 */
data class CallUi(
    val id: String,
    val nick: String,
    val title: String,
    val video: Boolean,
    val incoming: Boolean,
    val phase: Phase,
    val since: Long = 0L,
    val mic: Boolean = true,
    val cam: Boolean = false,
    val screen: Boolean = false,
    val theirCam: Boolean = false,
    val theirScreen: Boolean = false,
    /** Whether the peer's mic is on. */
    val theirMic: Boolean = true,
    val note: String = "",
) {
    /**
     * Phases of the single call. `since` defaults to 0 and nothing here ties it to a phase.
     */
    enum class Phase { Ringing, Connecting, Active, Ended }
}
