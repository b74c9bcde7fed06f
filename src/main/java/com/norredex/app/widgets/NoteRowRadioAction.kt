/*
 * When invoked, stores the row's id in note and sets noteOpen to false; NoteRowSelectAction makes
 * the same two writes.
 */
package com.norredex.app.widgets

import androidx.compose.runtime.MutableState
import com.norredex.app.data.NoteDto

class NoteRowRadioAction(
    private val row: NoteDto,
    private val note: MutableState<String>,
    private val noteOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        note.value = row.id
        noteOpen.value = false
    }
}
