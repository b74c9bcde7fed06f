/*
 * Discards the activity's pending note through a caller-supplied repository rather than opening
 * one.
 */
package com.norredex.app.widgets

import com.norredex.app.data.MemoRepository

class DiscardPendingNoteBlock(
    private val activity: WidgetSketchActivity,
    private val repository: MemoRepository
) {

    suspend fun run() {
        activity.discardPendingNote(repository)
    }
}
