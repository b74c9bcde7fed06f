/*
 * Returns a note's key property as text; a null value becomes "null".
 */
package com.norredex.app.data

import kotlin.reflect.KProperty1

class NotesFlowPrimaryKeyFunction(val primaryKey: KProperty1<NoteDto, *>) : (NoteDto) -> String {
    override fun invoke(note: NoteDto): String = primaryKey.get(note).toString()
}
