/*
 * Saves a sketch while holding the shared sketch-write lock, runs a cleanup task if the save
 * throws, then refreshes the widget cache and returns the new id.
 */
package com.norredex.app.widgets

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun WidgetSketchActivity.saveDrawingNoteId(
    enteredTitle: String,
    folder: String,
    bytes: ByteArray?,
): String = WidgetSketchActivity.sketchWrites.withLock {
    val repository = openSketchRepository()
    val id = try {
        // A null bytes throws here as well, so it takes the same cleanup path as a failed save.
        saveSketch(repository, enteredTitle, folder, bytes!!)
    } catch (failure: Exception) {
        // Clean up after a failed save even if the caller is being cancelled.
        try {
            withContext(NonCancellable) { SaveDrawingTimeoutTask(this@saveDrawingNoteId, repository).run() }
        } catch (cleanupFailure: Exception) {
            // The cleanup error is attached to the save error, so the caller still receives the
            // original failure.
            failure.addSuppressed(cleanupFailure)
        }
        throw failure
    }
    // A cache refresh failure is swallowed, and the saved id is still returned.
    runCatching {
        NoteWidgetCache.save(
            this,
            expectedOwner,
            repository.loadNotes(),
            repository.attachmentNoteIds(),
            repository.savedFolders(),
        )
    }
    id
}
