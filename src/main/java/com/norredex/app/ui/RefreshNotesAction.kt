/*
 * Wraps a call to refreshNotes in an object that implements the zero-argument function type, so it
 * can be handed to any code expecting a () -> Unit callback. The constructor keeps the coroutine
 * scope, repository, edit history and Compose state holders, and invoke forwards every one of them
 * to refreshNotes under the same parameter name.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.norredex.app.data.AttachmentDto
import com.norredex.app.data.MemoRepository
import com.norredex.app.data.NoteDto

import kotlinx.coroutines.CoroutineScope

/**
 * 노트 목록 새로고침을 인자 없는 콜백으로 넘기기 위한 함수 참조입니다.
 */
public class RefreshNotesAction(
    private val scope: CoroutineScope,
    private val syncing: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
    private val attaching: MutableState<Boolean>,
    private val treeBusy: MutableState<Boolean>,
    private val syncStatus: MutableState<String>,
    private val repository: MemoRepository,
    private val editHistory: NoteEditHistory<List<String>>,
    private val selected: MutableState<NoteDto?>,
    private val notes: MutableState<List<NoteDto>>,
    private val savedFolders: MutableState<List<String>>,
    private val attachmentNoteIds: MutableState<Set<String>>,
    private val folderColorVersion: MutableIntState,
    private val title: MutableState<String>,
    private val content: MutableState<String>,
    private val folder: MutableState<String>,
    private val color: MutableState<String>,
    private val pinned: MutableState<Boolean>,
    private val paperStyle: MutableState<String>,
    private val baseline: MutableState<List<String>>,
    private val attachments: MutableState<List<AttachmentDto>>
) : () -> Unit {
    /**
     * This can run any number of times. Each call passes the same holder objects, not snapshots of
     * their values, so refreshNotes works with the state as it is at that moment.
     */
    override fun invoke() {
        // Named arguments keep each holder tied to its parameter. Several share
        // MutableState<Boolean> or MutableState<String>, so a positional swap would still compile.
        refreshNotes(
            scope = scope,
            syncing = syncing,
            saving = saving,
            attaching = attaching,
            treeBusy = treeBusy,
            syncStatus = syncStatus,
            repository = repository,
            editHistory = editHistory,
            selected = selected,
            notes = notes,
            savedFolders = savedFolders,
            attachmentNoteIds = attachmentNoteIds,
            folderColorVersion = folderColorVersion,
            title = title,
            content = content,
            folder = folder,
            color = color,
            pinned = pinned,
            paperStyle = paperStyle,
            baseline = baseline,
            attachments = attachments
        )
    }
}
