/*
 * Serializable record of one found item; only id and with are required.
 */
package com.fenterio.desktop

import kotlinx.serialization.Serializable

@Serializable
data class FoundView(
    val id: Long,
    val with: String,
    val title: String = "",
    val body: String = "",
    val mine: Boolean = false,
    val timestamp: Long = 0,
)
