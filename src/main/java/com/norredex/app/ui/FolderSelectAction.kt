/*
 * Handles a tap on a folder in the note tree. When the tap is allowed, it marks the folder as
 * selected and sets the note filter to the folder's path.
 */
package com.norredex.app.ui

import androidx.compose.runtime.MutableState

internal class FolderSelectAction(
    private val active: Boolean,
    private val entry: NoteTreeEntry.Folder,
    private val editorVisible: MutableState<Boolean>,
    private val treeBusy: MutableState<Boolean>,
    private val renameTarget: MutableState<NoteTreeDragItem?>,
    private val selectedTreeKey: MutableState<String?>,
    private val folderFilter: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Any one of these conditions ignores the tap. An inactive action, an open editor, a busy
        // tree or a pending rename all leave the current selection and filter unchanged.
        if (
            !active ||
            editorVisible.value ||
            treeBusy.value ||
            renameTarget.value != null
        ) {
            return
        }
        selectedTreeKey.value = entry.key
        folderFilter.value = entry.path
    }
}
