/*
 * Keeps a linear undo/redo history of values with a cursor into it. record drops any redo entries,
 * then either merges a rapid same-key edit into the newest entry or appends one, and finally trims
 * the oldest entries. undo and redo only move the cursor and return the entry there. canUndo and
 * canRedo are backed by Compose state, so the button row recomposes when they change. The key
 * modifier and the buttons only call the caller's callbacks.
 */
package com.norredex.app.ui

import android.os.SystemClock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

class NoteEditHistory<T>(
    initial: T,
    private val sizeOf: (T) -> Int
) {
    /**
     * Never empty, and position stays between 0 and entries.lastIndex, so entries[position] is
     * always the current value.
     */
    private val entries = mutableListOf(initial)
    private var position = 0
    private var mergeKey: String? = null
    private var lastEdit = 0L
    /**
     * Set only when a new entry is appended, so one merge group ends 3 seconds after it started
     * even if edits keep coming.
     */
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
     * Overwrites the current entry in place, so the buttons need no refresh, and ends the group so
     * the next edit starts a new entry.
     */
    fun saved(value: T) {
        entries[position] = value
        breakGroup()
    }

    fun record(value: T, key: String? = null) {
        // An unchanged value is ignored entirely, including lastEdit and mergeKey.
        if (entries[position] == value) return
        val now = SystemClock.uptimeMillis()
        // Rapid edits with the same key replace the newest entry instead of adding one.
        val merge = key != null &&
            key == mergeKey &&
            now - lastEdit < 800L &&
            now - groupStart < 3_000L &&
            position > 0 &&
            position == entries.lastIndex
        // Discards the redo branch; when merge is true position is already lastIndex, so this
        // removes nothing.
        while (entries.lastIndex > position) entries.removeAt(entries.lastIndex)
        // Example with key "typing": edits at 0, 500 and 1000 ms all share one entry; an edit at
        // 3100 after one at 2600 appends, because 3100 is past 3000. position > 0 keeps the
        // initial entry from ever being merged into.
        if (merge) {
            entries[position] = value
        } else {
            entries += value
            position += 1
            groupStart = now
        }
        mergeKey = key
        lastEdit = now
        // Summed as Long so many large sizes cannot overflow.
        var total = entries.sumOf { sizeOf(it).toLong() }
        // Trim the oldest entries when the history grows too long or too large.
        while (
            entries.size > 2 &&
            (entries.size > 61 || total > 8_000_000L)
        ) {
            // At most 61 entries are kept and at least 2, and position drops with each removal so
            // it keeps pointing at the same value.
            total -= sizeOf(entries.removeAt(0))
            position -= 1
        }
        updateButtons()
    }

    /**
     * Returns null at the oldest entry; otherwise the earlier value, and the next record starts a
     * new entry.
     */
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

// Ctrl/Cmd+Z undoes, Ctrl/Cmd+Shift+Z or Ctrl/Cmd+Y redoes.
internal fun Modifier.noteHistoryKeys(enabled: Boolean, onUndo: () -> Unit, onRedo: () -> Unit): Modifier = onPreviewKeyEvent {
    // Returning true consumes the event; only key-down with Ctrl or Meta and without Alt counts,
    // so Ctrl+Shift+Y also redoes.
    enabled && it.type == KeyEventType.KeyDown && !it.isAltPressed && (it.isCtrlPressed || it.isMetaPressed) && when (it.key) {
        Key.Z -> { if (it.isShiftPressed) onRedo() else onUndo(); true }
        Key.Y -> { onRedo(); true }
        else -> false
    }
}

@Composable
internal fun NoteHistoryButtons(canUndo: Boolean, canRedo: Boolean, onUndo: () -> Unit, onRedo: () -> Unit) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        // Disabled buttons are tinted white at 35% alpha, and each label becomes its content
        // description.
        listOf(Triple(NoteGlyph.Undo, "실행취소", canUndo), Triple(NoteGlyph.Redo, "다시실행", canRedo)).forEach { (glyph, name, enabled) ->
            IconButton(if (glyph == NoteGlyph.Undo) onUndo else onRedo, noteKeyboardControl(Modifier.size(38.dp)).semantics { contentDescription = name }, enabled = enabled) { NoteIcon(glyph, tint = Color.White.copy(alpha = if (enabled) 1f else .35f)) }
        }
    }
}
