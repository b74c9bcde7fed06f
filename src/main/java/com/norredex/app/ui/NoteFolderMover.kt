/*
 * Moves one note to a target folder, swaps the returned note into the shared notes list and
 * reports either success or a user-facing failure message through the status state.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState

import com.norredex.app.data.MemoRepository
import com.norredex.app.data.NoteDto
import com.norredex.app.data.userMessage
import java.util.concurrent.CancellationException

internal class NoteFolderMover(
    private val repository: MemoRepository,
    private val noteId: String,
    private val targetFolder: String,
    private val notesState: MutableState<List<NoteDto>>,
    private val statusState: MutableState<String>,
) {
    suspend fun moveToFolder() {
        runCatching {
            val note = notesState.value.firstOrNull { it.id == noteId }
            // A null version is sent when the note is not in the current list.
            repository.moveToFolder(noteId, targetFolder, note?.version)
        }.onSuccess { savedNote ->
            notesState.value = notesState.value.map { note -> if (note.id == savedNote.id) savedNote else note }
            statusState.value = "폴더를 이동했습니다."
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            statusState.value = throwable.userMessage("폴더 이동 실패")
        }
    }
}
