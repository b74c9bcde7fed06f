/*
 * Makes the same writes as NoteRowRadioAction: the row's id goes into note, then noteOpen is set
 * to false.
 */
package com.norredex.app.widgets

import androidx.compose.runtime.MutableState
import com.norredex.app.data.NoteDto

class NoteRowSelectAction(
    private val row: NoteDto,
    private val note: MutableState<String>,
    private val noteOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        note.value = row.id
        noteOpen.value = false
    }
}
