/*
 * Turns an item-based content-type function into an index-based one by looking up each note.
 */
package com.norredex.app.widgets

import com.norredex.app.data.NoteDto

internal class NoteItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<NoteDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
