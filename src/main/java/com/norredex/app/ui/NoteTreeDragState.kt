/*
 * Holds drag state for the note tree as Compose state: move sets the pointer and picks a drop
 * folder from registered rectangles, and clear ends the drag.
 */
package com.norredex.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

class NoteTreeDragState {
    var pressedKey by mutableStateOf<String?>(null)
    var heldKey by mutableStateOf<String?>(null)
    var item by mutableStateOf<NoteTreeDragItem?>(null)
    var point by mutableStateOf(Offset.Zero)
    var target by mutableStateOf<String?>(null)
    val targets = mutableMapOf<Any, Pair<String, Rect>>()
    fun move(position: Offset) {
        point = position
        // The smallest containing rectangle wins, so an inner area beats the one around it.
        val folder = targets.values
            .filter { it.second.contains(position) }
            .minByOrNull {
                (it.second.right - it.second.left) * (it.second.bottom - it.second.top)
            }?.first
        // A folder cannot be dropped into itself or one of its own subfolders.
        target =
            folder?.takeUnless {
                // The trailing slash keeps source a/b from rejecting sibling a/bc.
                val source = item?.folderPath; source != null && (it == source || it.startsWith("$source/"))
            }
    }

    fun clear() {
        // Point and targets are kept.
        item = null; target = null; pressedKey = null; heldKey = null
    }
}
