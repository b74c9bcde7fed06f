/*
 * Models tree rows as folders or notes with a depth; keys carry a kind prefix so folder and note
 * keys never collide.
 */
package com.norredex.app.ui

import com.norredex.app.data.NoteDto

sealed interface NoteTreeEntry {
    val key: String
    data class Folder(val path: String, val depth: Int) : NoteTreeEntry {
        override val key: String
            get() = "folder:$path"
    }

    data class Note(val note: NoteDto, val depth: Int) : NoteTreeEntry {
        override val key: String
            get() = "note:${note.id}"
    }
}
