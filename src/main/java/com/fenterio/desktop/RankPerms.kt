package com.fenterio.desktop

import kotlinx.serialization.Serializable

// Every flag false when unset.
@Serializable data class RankPerms(val animatedAvatar: Boolean = false)
