package com.norredex.app.ui

import com.norredex.app.data.MemoRepository
import com.norredex.app.data.NoteDto

// Flips the pin state while keeping the note's other metadata.
internal suspend fun updateNoteMetadataFor(
    repository: MemoRepository,
    note: NoteDto
) {
    // The note's own version goes as expectedVersion, tying this change to that snapshot.
    repository.updateNoteMetadata(
        id = note.id,
        folder = note.folder,
        color = note.color,
        pinned = !note.pinned,
        paperStyle = note.paperStyle,
        expectedVersion = note.version
    )
}
