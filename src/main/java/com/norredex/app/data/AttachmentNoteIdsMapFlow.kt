/*
 * Adapts a flow of attachment lists into a flow of note id sets, where each source emission
 * triggers one repository query.
 */
package com.norredex.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class AttachmentNoteIdsMapFlow(
    private val source: Flow<List<AttachmentDto>>,
    private val repository: MemoRepository,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Nothing is queried until this flow is collected.
        source.collect(AttachmentNoteIdsMapCollector(collector, repository))
    }
}
