package com.fenterio.desktop

import kotlin.jvm.internal.Lambda

class IndexedItemKey(val key: Function2<Int, Any?, Any>, val items: List<UiMsg>) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // The key comes from the index plus the item there; an out-of-range index throws.
        return key.invoke(index, items[index])
    }
}
