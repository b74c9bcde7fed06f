/*
 * Runs the pending-note discard with the supplied repository under a ten-second limit.
 */
package com.norredex.app.widgets

import com.norredex.app.data.MemoRepository
import kotlinx.coroutines.withTimeout

class SaveDrawingTimeoutTask(
    private val activity: WidgetSketchActivity,
    private val repository: MemoRepository
) {

    suspend fun run() {
        // Throws TimeoutCancellationException once 10,000 ms pass.
        withTimeout(10_000L) {
            DiscardPendingNoteBlock(activity, repository).run()
        }
    }
}
