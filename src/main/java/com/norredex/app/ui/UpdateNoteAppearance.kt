/*
 * Saves a new color and paper style for a note, keeping its folder and pinned flag as they are in
 * the given note, and then reports the change.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState

import com.norredex.app.data.MemoRepository
import com.norredex.app.data.NoteDto

/**
 * 편집 중 바꾼 노트 색상과 용지 형식을 저장한다.
 */
public suspend fun updateNoteAppearance(
    repository: MemoRepository,
    note: NoteDto,
    savedColor: String,
    savedStyle: String,
    status: MutableState<String>
) {
    // note.version goes in as expectedVersion, so the repository gets the version the edit started
    // from.
    repository.updateNoteMetadata(
        id = note.id,
        folder = note.folder,
        color = savedColor,
        pinned = note.pinned,
        paperStyle = savedStyle,
        expectedVersion = note.version
    )
    status.value = "노트 색상·형식을 변경했습니다."
}
