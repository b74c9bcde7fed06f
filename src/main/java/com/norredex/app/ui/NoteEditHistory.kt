package com.norredex.app.ui

import android.os.SystemClock

import androidx.compose.runtime.mutableStateOf

/**
 * Linear undo stack; position indexes the current value, earlier entries are undo steps, later
 * ones redo steps.
 */
class NoteEditHistory<T>(
    initial: T,
    private val sizeOf: (T) -> Int
) {
    private val entries = mutableListOf(initial)
    private var position = 0
    private var mergeKey: String? = null
    private var lastEdit = 0L
    private var groupStart = 0L
    private val canUndoState = mutableStateOf(false)
    private val canRedoState = mutableStateOf(false)

    var canUndo: Boolean
        get() = canUndoState.value
        private set(value) {
            canUndoState.value = value
        }

    var canRedo: Boolean
        get() = canRedoState.value
        private set(value) {
            canRedoState.value = value
        }

    fun reset(value: T) {
        entries.clear()
        entries += value
        position = 0
        breakGroup()
        updateButtons()
    }

    fun breakGroup() {
        mergeKey = null
    }

    /**
     * Replaces the current entry without adding an undo step, and stops later edits merging into
     * it.
     */
    fun saved(value: T) {
        entries[position] = value
        breakGroup()
    }

    fun record(value: T, key: String? = null) {
        // An unchanged value records nothing and keeps the redo entries.
        if (entries[position] == value) return
        val now = SystemClock.uptimeMillis()
        // Rapid edits with the same key replace the newest entry instead of adding one.
        val merge = key != null &&
            key == mergeKey &&
            now - lastEdit < 800L &&
            now - groupStart < 3_000L &&
            position > 0 &&
            position == entries.lastIndex
        // A new edit after an undo discards the redo entries.
        while (entries.lastIndex > position) entries.removeAt(entries.lastIndex)
        if (merge) {
            entries[position] = value
        } else {
            entries += value
            position += 1
            groupStart = now
        }
        mergeKey = key
        lastEdit = now
        var total = entries.sumOf { sizeOf(it).toLong() }
        // Trim the oldest entries when the history grows too long or too large.
        while (
            entries.size > 2 &&
            (entries.size > 61 || total > 8_000_000L)
        ) {
            total -= sizeOf(entries.removeAt(0))
            // Removing the head shifts every index down by one.
            position -= 1
        }
        updateButtons()
    }

    fun undo(): T? =
        if (position > 0) {
            position -= 1
            entries[position].also {
                breakGroup()
                updateButtons()
            }
        } else null

    fun redo(): T? =
        if (position < entries.lastIndex) {
            position += 1
            entries[position].also {
                breakGroup()
                updateButtons()
            }
        } else null

    private fun updateButtons() {
        canUndo = position > 0
        canRedo = position < entries.lastIndex
    }
}
