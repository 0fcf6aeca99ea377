/*
 * A content-type function that gives null for every item.
 */
package com.fenterio.desktop

internal object NullContentType : (Any?) -> Nothing? {
override fun invoke(item: Any?): Nothing? {
    return null
}
}
