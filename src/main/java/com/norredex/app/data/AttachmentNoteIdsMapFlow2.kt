/*
 * Wraps a flow of attachment lists so that each emitted list triggers one repository query, whose
 * set of note ids is emitted downstream.
 */
package com.norredex.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class AttachmentNoteIdsMapFlow2(
    private val source: Flow<List<AttachmentDto>>,
    private val repository: MemoRepository,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        source.collect(AttachmentNoteIdsMapCollector2(collector, repository))
    }
}
