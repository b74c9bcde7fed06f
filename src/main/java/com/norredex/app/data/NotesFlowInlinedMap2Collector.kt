package com.norredex.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

class NotesFlowInlinedMap2Collector(
    val `$downstream`: FlowCollector<List<NoteDto>>,
    val `this$0`: MemoRepository,
) : FlowCollector<List<NoteDto>> {
    override suspend fun emit(value: List<NoteDto>) {
        val list = value
        // Outside local mode, reload from the repository and fall back to the incoming list on failure.
        val notes = if (`this$0`.localMode) list else runCatching { `this$0`.loadNotes() }.getOrDefault(list)
        // Failures while writing the cache are ignored.
        try {
            // The cache write runs on the IO dispatcher, and emit resumes on the caller's context
            // afterwards.
            withContext(Dispatchers.IO) {
                `this$0`.saveNotesToCache(notes)
            }
        } catch (e: Throwable) {
        }
        // Downstream gets the list even when the cache write failed.
        `$downstream`.emit(notes)
    }
}
