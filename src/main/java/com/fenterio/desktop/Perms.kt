/*
 * Defines role permission flags, each a single distinct bit, so several can share one Int.
 */
package com.fenterio.desktop

/** Role permission bits. */
object Perms {
    /**
     * The four flags equal 1, 2, 4 and 8, so SEND or PIN gives 5.
     */
    const val SEND  = 1 shl 0
    const val MEDIA = 1 shl 1
    const val PIN   = 1 shl 2
    const val INFO  = 1 shl 3
}
