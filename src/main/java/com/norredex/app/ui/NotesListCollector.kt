/*
 * Applies each emitted notes list to the UI state and decides how much of a newer remote copy of
 * the selected note to pull into the editor. If the editor still matches its baseline signature,
 * every editor field and the edit history are reset from the remote note. Otherwise only macro
 * notes have their title and content overwritten, and the baseline is updated at just those two
 * positions so that other local edits still count as unsaved.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState

import com.norredex.app.data.NoteDto

import kotlinx.coroutines.flow.FlowCollector

internal class NotesListCollector(
    private val editHistory: NoteEditHistory<List<String>>,
    private val notesState: MutableState<List<NoteDto>>,
    private val selectedState: MutableState<NoteDto?>,
    private val titleState: MutableState<String>,
    private val contentState: MutableState<String>,
    private val folderState: MutableState<String>,
    private val colorState: MutableState<String>,
    private val pinnedState: MutableState<Boolean>,
    private val paperStyleState: MutableState<String>,
    private val baselineState: MutableState<List<String>>,
) : FlowCollector<List<NoteDto>> {
    override suspend fun emit(value: List<NoteDto>) {
        notesState.value = value
        val selected = selectedState.value
        val remote = value.firstOrNull { it.id == selected?.id }
        // The editor is left alone when no note is selected, when the selection is missing from
        // the list, or when updatedAt is unchanged.
        if (selected == null || remote == null || remote.updatedAt == selected.updatedAt) return
        val editorSignature = currentNoteEditorSignature(titleState, contentState, folderState, colorState, pinnedState, paperStyleState)
        // Only replace the editor contents when there are no unsaved local edits.
        if (editorSignature == baselineState.value) {
            selectedState.value = remote
            titleState.value = if (noteUsesAutomaticTitle(remote)) "" else remote.title; contentState.value = remote.content.normalizeNoteText()
            folderState.value = remote.folder; colorState.value = remote.color; pinnedState.value = remote.pinned; paperStyleState.value = remote.paperStyle
            // The baseline is recomputed from the fields instead of being copied from the remote
            // note, so it includes the normalized content and the blanked automatic title.
            baselineState.value = currentNoteEditorSignature(titleState, contentState, folderState, colorState, pinnedState, paperStyleState)
            editHistory.reset(baselineState.value)
        } else if (remote.kind == "macro") {
            selectedState.value = remote
            titleState.value = if (noteUsesAutomaticTitle(remote)) "" else remote.title
            contentState.value = remote.content
            baselineState.value = baselineState.value.mapIndexed { index, value ->
                when (index) {
                    0 -> titleState.value
                    1 -> contentState.value
                    else -> value
                }
            }
        }
    }
}
