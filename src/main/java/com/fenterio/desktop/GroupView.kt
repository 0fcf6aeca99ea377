/*
 * An immutable kotlinx-serializable record that nests lists of MemberView and BannedView entries;
 * changed versions come from the generated copy method.
 */
package com.fenterio.desktop

import kotlinx.serialization.Serializable

/**
 * When decoding, only id is required; any absent property takes its default, so perms becomes 3
 * and canText, canMedia and joined become true.
 */
@Serializable
data class GroupView(
    val id: String,
    val title: String = "",
    val about: String = "",
    val mine: Boolean = false,
    val avatar: Boolean = false,
    val members: List<MemberView> = emptyList(),
    val rights: Int = 0,
    val invite: String = "",
    val perms: Int = 3,
    val canInfo: Boolean = false,
    val canText: Boolean = true,
    val canMedia: Boolean = true,
    val banned: List<BannedView> = emptyList(),
    val channel: Boolean = false,
    val slug: String = "",
    val link: String = "",
    val count: Int = 0,
    val joined: Boolean = true,
    val discussion: String = "",
    val discussionTitle: String = "",
)
