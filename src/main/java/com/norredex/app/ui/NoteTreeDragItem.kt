/*
 * Holds a dragged row's key and label, plus an optional folder path and note id.
 */
package com.norredex.app.ui

data class NoteTreeDragItem(
    val key: String,
    val label: String,
    val folderPath: String? = null,
    val noteId: String? = null
)
