/*
 * Serializable emoji with its count; mine defaults false, so input lacking it still decodes.
 */
package com.fenterio.desktop

import kotlinx.serialization.Serializable

@Serializable data class ReactionView(
  val emoji: String,
  val count: Int,
  val mine: Boolean = false,
)
