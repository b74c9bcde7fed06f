package com.norredex.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NotesFlowInlinedMap1(val `$upstream`: Flow<List<NoteDto>>) : Flow<List<NoteDto>> {
    override suspend fun collect(collector: FlowCollector<List<NoteDto>>) {
        // Every collect call starts a separate collection of `$upstream`.
        `$upstream`.collect(NotesFlowInlinedMap1Collector(collector))
    }
}
