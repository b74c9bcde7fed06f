/*
 * Imports local notes through the repository, reloads the note list, and posts either the imported
 * count or a failure message to status.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState
import com.norredex.app.data.MemoRepository
import com.norredex.app.data.NoteDto
import com.norredex.app.data.userMessage

internal suspend fun importAndLoadNotes(
    repository: MemoRepository,
    notes: MutableState<List<NoteDto>>,
    status: MutableState<String>
) {
    runCatching { repository.importLocalNotes() }
        .onSuccess { count ->
            runCatching { repository.loadNotes() }.onSuccess { notes.value = it }
            status.value = "${count}개 노트를 가져왔습니다."
        }
        .onFailure { e ->
            status.value = e.userMessage("파일을 가져오지 못했습니다. 형식과 내용을 확인해 주세요.")
        }
}
