/*
 * Maps a list index to the content type that contentType gives for the item at that index.
 */
package com.norredex.app.widgets

class FolderItemContentTypeProvider(
    private val contentType: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
