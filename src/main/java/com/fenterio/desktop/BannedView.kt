/*
 * Serializable pair of a nick and a title.
 */
package com.fenterio.desktop

import kotlinx.serialization.Serializable

/**
 * A missing title decodes as the empty default.
 */
@Serializable data class BannedView(val nick: String, val title: String = "")
