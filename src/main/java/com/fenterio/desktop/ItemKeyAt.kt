/*
 * Turns a per-item key function into a key lookup by index.
 */
package com.fenterio.desktop

internal class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
override fun invoke(index: Int): Any {
    return key(items[index])
}
}
