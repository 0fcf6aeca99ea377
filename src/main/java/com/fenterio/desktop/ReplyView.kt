/*
 * Serializable record; all fields except id have defaults, so JSON lacking those keys still
 * decodes.
 */
package com.fenterio.desktop

import kotlinx.serialization.Serializable

@Serializable
data class ReplyView(
    val id: Long,
    val mine: Boolean = false,
    val body: String = "",
    val kind: String = "",
    val gone: Boolean = false,
    val fromTitle: String = "",
)
