/*
 * Moves a note to a folder through the repository and sends the note's version with the request.
 */
package com.norredex.app.ui

import com.norredex.app.data.MemoRepository
import com.norredex.app.data.NoteDto

private suspend fun moveNoteToFolder(
    repository: MemoRepository,
    noteId: String,
    folderPath: String,
    note: NoteDto,
) {
    repository.moveToFolder(noteId, folderPath, note.version)
}
