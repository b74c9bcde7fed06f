/*
 * Maps an index to its note and applies the given key function to it.
 */
package com.norredex.app.widgets

import com.norredex.app.data.NoteDto

internal class NoteItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<NoteDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
