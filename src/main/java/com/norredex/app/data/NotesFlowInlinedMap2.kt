package com.norredex.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NotesFlowInlinedMap2(
    val `$upstream`: Flow<List<NoteDto>>,
    val `this$0`: MemoRepository,
) : Flow<List<NoteDto>> {
    override suspend fun collect(collector: FlowCollector<List<NoteDto>>) {
        // Each collector gets the repository so every emission can reload and cache notes.
        `$upstream`.collect(NotesFlowInlinedMap2Collector(collector, `this$0`))
    }
}
