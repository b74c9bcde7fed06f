/*
 * Builds a note's whole bundle as a byte array in memory, then writes it to the given content URI.
 */
package com.norredex.app.ui

import android.content.Context
import android.net.Uri
import com.norredex.app.data.MemoRepository
import com.norredex.app.data.NoteDto
import com.norredex.app.data.exportNoteBundle

internal suspend fun writeNoteBundle(
    repository: MemoRepository,
    target: NoteDto,
    context: Context,
    uri: Uri
) {
    val bytes = repository.exportNoteBundle(target)
    // Only a null stream reaches error, which throws IllegalStateException; use closes the stream
    // after writing.
    context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
        ?: error("저장 위치를 열 수 없습니다.")
}
