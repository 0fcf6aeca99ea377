package com.fenterio.desktop

import kotlin.jvm.internal.Lambda

class IndexedContentType(private val items: List<UiMsg>) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here even though the item is unused.
        items[index]
        // Items carry no content type.
        return null
    }
}
