package com.fenterio.desktop

class IndexedContentType(private val items: List<UiMsg>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here even though the item is unused.
        items[index]
        // Items carry no content type.
        return null
    }
}
