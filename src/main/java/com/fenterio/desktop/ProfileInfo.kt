/*
 * Carries a name and bio plus optional fields: flags default false, game to null and perms to
 * RankPerms(), so name and bio alone suffice.
 */
package com.fenterio.desktop

data class ProfileInfo(
    val name: String,
    val bio: String,
    val hideSeen: Boolean = false,
    val bot: Boolean = false,
    val verified: Boolean = false,
    val game: GameCard? = null,
    val perms: RankPerms = RankPerms(),    // rank capabilities (animated avatar)
    val canVerify: Boolean = false,
)
