/*
 * Orders MsgView values by ascending id, comparing them with compareValues.
 */
package com.fenterio.desktop

class MsgViewByIdComparator : Comparator<MsgView> {
    override fun compare(a: MsgView, b: MsgView): Int = compareValues(a.id, b.id)
}
