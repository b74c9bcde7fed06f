/*
 * Pairs a note with text and a segment number.
 */
package com.norredex.app.widgets

import com.norredex.app.data.NoteDto

import java.util.UUID

data class NoteWidgetItem(
    val note: NoteDto,
    val text: String = "",
    val segment: Int = 0,
) {
    val stableId: Long
        get() {
            val seed = "${note.id}:$segment".toByteArray()
            // A name-based UUID of "id:segment" makes stableId repeatable, so the same pair always
            // yields the same Long.
            return UUID.nameUUIDFromBytes(seed).mostSignificantBits
        }
}
