package com.fenterio.desktop

/**
 * Permission bit mask: one bit per right; ALL grants every right, ADMIN all but ADMINS.
 */
object Rights {
    const val INFO = 1 shl 0
    const val DELETE = 1 shl 1
    const val BAN = 1 shl 2
    const val INVITE = 1 shl 3
    const val PIN = 1 shl 4
    const val ADMINS = 1 shl 5
    const val ALL = INFO or DELETE or BAN or INVITE or PIN or ADMINS
    /**
     * ALL without the ADMINS bit: 31, against ALL's 63.
     */
    const val ADMIN = INFO or DELETE or BAN or INVITE or PIN
}
