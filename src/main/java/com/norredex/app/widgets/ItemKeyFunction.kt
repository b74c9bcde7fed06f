package com.norredex.app.widgets

// Maps a list index to the key of the item at that index.
internal class ItemKeyFunction<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * Throws if index is outside items; the key is recomputed on every call.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
