/*
 * Serializable rank and status data for a player, with a derived donor flag.
 */
package com.fenterio.desktop

import kotlinx.serialization.Serializable

@Serializable
data class GameCard(
    val rank: String = "player",
    val rankTitle: String = "Player",
    val rankColor: String = "#FFFFFF",
    val rankColors: List<String> = emptyList(),
    val staff: Boolean = false,
    val inGame: Boolean = false,
) {
    /**
     * Computed, not serialized: true for any non-empty rank except "player".
     */
    val donor: Boolean
        get() = rank.isNotEmpty() && rank != "player"
}
