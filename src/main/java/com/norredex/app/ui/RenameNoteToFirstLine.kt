package com.norredex.app.ui

import com.norredex.app.data.MemoRepository
import com.norredex.app.data.NoteDto

/**
 * 노트 이름을 첫 번째 줄 텍스트로 바꾼다. 첫 줄이 비어 있으면 기본 이름을 쓴다.
 */
public suspend fun renameNoteToFirstLine(repository: MemoRepository, dto: NoteDto) {
    val firstLine = noteFirstLine(dto.content)
    // A blank or whitespace-only first line falls back to the default name.
    val baseName = firstLine.ifBlank { "새 메모" }
    repository.renameNote(dto, baseName)
}
