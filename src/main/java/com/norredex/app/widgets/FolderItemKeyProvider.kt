/*
 * Maps a list index to the key that key computes for the item at that index.
 */
package com.norredex.app.widgets

class FolderItemKeyProvider(
    private val key: (Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
