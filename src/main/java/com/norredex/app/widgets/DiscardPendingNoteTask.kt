/*
 * Opens the activity's sketch repository, then discards the pending note through it.
 */
package com.norredex.app.widgets

class DiscardPendingNoteTask(private val activity: WidgetSketchActivity) {

    suspend fun run() {
        val repository = activity.openSketchRepository()
        activity.discardPendingNote(repository)
    }
}
