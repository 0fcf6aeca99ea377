package com.fenterio.desktop

// Client configuration. The API base is overridable via -Dfenterio.api=...
object MeowConfig {
    val API_BASE: String = System.getProperty("fenterio.api") ?: "https://api.chatapp.example"

    // Everything keyed to the app's identity (state prefs, data dir, loopback port); each can be
    // overridden by a `fenterio.*` system property.
    val PREFS: String = System.getProperty("fenterio.prefs") ?: "fenterio-messenger"
    val DATA: String = System.getProperty("fenterio.data") ?: ".fenterio-messenger"
    /**
     * A missing or non-numeric fenterio.port falls back to 47321 instead of failing at startup.
     */
    val PORT: Int = System.getProperty("fenterio.port")?.toIntOrNull() ?: 47321

    const val VERSION = "1.6.4"

    // Game server address and its alternate.
    const val GAME_SERVER = "game.example:19132"
    const val GAME_SERVER_ALT = "game-alt.example:19132"

    // Code lifetime in seconds.
    const val CODE_TTL_SECONDS = 5 * 60
}
