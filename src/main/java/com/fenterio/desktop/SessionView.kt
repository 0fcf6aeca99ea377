/*
 * Holds one login session, decoded with kotlinx.serialization, where fields missing from the data
 * fall back to the defaults.
 */
package com.fenterio.desktop

import kotlinx.serialization.Serializable

@Serializable
data class SessionView(
    val id: String,
    val device: String = "",
    val app: String = "",
    val os: String = "",
    val created: Long = 0,
    val lastUsed: Long = 0,
    val current: Boolean = false,
)
