/*
 * Maps a list index to a key computed from the index and item.
 */
package com.fenterio.desktop

class IndexedItemKey(val key: (Int, UiMsg) -> Any, val items: List<UiMsg>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
