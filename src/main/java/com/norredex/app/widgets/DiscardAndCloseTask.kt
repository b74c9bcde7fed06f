package com.norredex.app.widgets

import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

class DiscardAndCloseTask(private val activity: WidgetSketchActivity) {

    suspend fun run() {
        // Serialised with the other sketch writes through the shared mutex.
        WidgetSketchActivity.sketchWrites.withLock {
            // The timeout sits inside the lock, so a stalled discard still frees the mutex within
            // ten seconds.
            withTimeout(10_000L) { DiscardPendingNoteTask(activity).run() }
        }
    }
}
