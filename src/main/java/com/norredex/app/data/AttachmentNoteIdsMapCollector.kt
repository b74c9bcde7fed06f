package com.norredex.app.data

import kotlinx.coroutines.flow.FlowCollector

internal class AttachmentNoteIdsMapCollector(
    private val downstream: FlowCollector<Set<String>>,
    private val repository: MemoRepository,
) : FlowCollector<List<AttachmentDto>> {
    // The emitted list itself is ignored; each change re-queries the note ids.
    override suspend fun emit(value: List<AttachmentDto>) {
        // Runs one repository query per source emission, and the upstream waits until downstream
        // has handled the result.
        downstream.emit(repository.attachmentNoteIds())
    }
}
