package com.norredex.app.widgets

// Maps a list index to the content type of the item at that index.
internal class ItemContentTypeFunction<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * A null content type passes through; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
